/*
 * Builds tables that map the ordinals of PlaylistMode, PlaylistStatus, PlayerState and RepeatMode
 * constants to small case numbers, so code can branch on these enums through an int switch. Each
 * table has one slot per constant and is filled once when the class is initialized.
 */
package com.teldelor.rapmoslim;

final class StreamEnumSwitchMaps
{
	/**
	 * Listed constants are numbered from 1 in listing order. Any constant not listed keeps 0,
	 * which no case matches. For example, PlayerState.Paused always gets 4 regardless of its
	 * ordinal.
	 */
	static final int[] $SwitchMap$com$teldelor$rapmoslim$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$teldelor$rapmoslim$PlaylistStatus;
	static final int[] $SwitchMap$com$teldelor$rapmoslim$PlayerState;
	static final int[] $SwitchMap$com$teldelor$rapmoslim$RepeatMode;

	static
	{
		// If a constant no longer exists at run time, the lookup throws NoSuchFieldError. The
		// catch leaves that slot at 0 rather than failing class initialization, and the remaining
		// entries still fill.
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		// This table is allocated in the initializer, before any of its entries are written.
		$SwitchMap$com$teldelor$rapmoslim$PlaylistStatus = new int[PlaylistStatus.values().length];
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		$SwitchMap$com$teldelor$rapmoslim$PlayerState = new int[PlayerState.values().length];
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		$SwitchMap$com$teldelor$rapmoslim$RepeatMode = new int[RepeatMode.values().length];
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$teldelor$rapmoslim$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
	}
}
