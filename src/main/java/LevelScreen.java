/**
 * A single-player falling-block level screen that turns pointer events and keys into moves for
 * actor 0 and keeps its piece displays in step with the game. Pointer events come through
 * handleEvent to onHold and onTap, which hit-test the touch target sprites; these either call
 * pressKey and releaseKey directly or inject key codes with Engine.sendKey. prepare builds the row
 * sprites for the score track and for the current, landing, held and next pieces, and free
 * detaches them. activate looks up the touch targets. tick runs a small state machine that
 * advances the game, reacts to the actor's per-tick event flags, clears those flags and
 * auto-repeats a held horizontal move.
 */
public final class LevelScreen extends Panel
{
	// tracked scoreboards
	public RowSprite[] tracks = new RowSprite[ 1 ];

	// the thingy to track events
	public Engine game;

	// level state
	public byte phase2;

	// timers
	public int flashTimer, cooldown;
	/**
	 * Clock mark for bonus updates. It starts at -1000, so the first tick with a clock above 0
	 * gives clock - (-1000) > 1000 and calls updateBonus. Each update then moves the mark on by
	 * exactly 1000.
	 */
	public int spawnMark;

	// UI items
	public Sprite buttons[] = new Sprite[ 2 ];
	/**
	 * Shows where the current piece would land. It is made visible only in a timed game and only
	 * while no track animation is running.
	 */
	public RowSprite previewDisplay;
	public RowSprite pieceDisplay;
	public RowSprite heldDisplay;
	/**
	 * The 1x1 shape allows one next-piece display in one row; prepare fills it and placeAt puts it
	 * at y 0.
	 */
	public RowSprite nextDisplays[][] = new RowSprite[ 1 ][ 1 ];
	public boolean bonusReady;
	public ScrollHandler timeBar;
	public ScrollHandler gauge;
	public Sprite leftTarget, rightTarget,
		softDropTarget, turnBackTarget, turnTarget, holdTarget;
	/**
	 * Set when onHold lands on the matching target. Cleared by onTap, or by handleEvent when the
	 * pointer moves off that target.
	 */
	public boolean leftPressed, softDropPressed, rightPressed;
	/**
	 * Horizontal key (52 or 54) that tick repeats while it is held. 0 means nothing repeats.
	 */
	public int pendingKey;
	/**
	 * Index 0 tracks key 52 and index 1 tracks key 54. When both are down, pendingKey is cleared
	 * so neither direction repeats.
	 */
	public boolean[] keysDown;
	public boolean[] playerFlags;

	/**
	 * Both data fields hold 14 bits. For example, data = (100 << 18) | (200 << 4) gives item 100
	 * and payload 200, and these are used as the x and y for hit tests. Any other flag goes to the
	 * Panel.
	 */
	public final boolean handleEvent( Component slot, int flag, int data )
	{
		if ( flag == -116 || flag == -117 || flag == -115 )
		{
			Engine.session();
			short item = ( short ) ( ( data >> 18 ) & 0x3fff );
			Engine.session();
			short payload = ( short ) ( ( data >> 4 ) & 0x3fff );

			switch ( flag )
			{
				case -117: onTap( item, payload ); return true;
				case -116: onHold( item, payload ); return true;

				// release a held control once the pointer leaves it
				case -115:
					// The else-if chain releases at most one control per event, checked in the
					// order left, right, soft drop.
					if ( leftPressed )
					{
						if ( !isHit( leftTarget, item, payload ) )
						{
							leftPressed = false;
							releaseKey( 52 );
						}
					}

					else if ( rightPressed )
					{
						if ( !isHit( rightTarget, item, payload ) )
						{
							rightPressed = false;
							releaseKey( 54 );
						}
					}

					else if ( softDropPressed && !isHit( softDropTarget, item, payload ) )
					{
						softDropPressed = false;
						releaseKey( 56 );
					}

					return true;
			}
		}

		return super.handleEvent( slot, flag, data );
	}

	public LevelScreen( final byte id, Engine game )
	{
		// Defaults: a 300 delay before the first auto-repeat and a 250 flash time. State 0
		// together with actionTimer 0 makes the first level tick switch to state 3 and advance the
		// game.
		super( id, 5 );

		playerFlags = new boolean[ 1 ];
		keysDown = new boolean[ 2 ];
		this.game = game;

		flashTimer = 250;
		cooldown = 300;
		spawnMark = -1000;
		pendingKey = 0;
		phase2 = 0;
		state = 0;

		for ( int i = 0; i < playerFlags.length; ++i )
			playerFlags[ i ] = false;
		for ( int i = 0; i < keysDown.length; ++i )
			keysDown[ i ] = false;
	}

	/**
	 * Keys are mapped before super.prepare. The controls are then rebuilt in a fixed order: the
	 * next-piece cells must exist before the button visibility at the end is checked.
	 */
	public final void prepare()
	{
		// set keys handled by this screen
		Cursor c = Engine.display.cursor;
		Engine.enableKeys( ( byte ) 6, c );
		Engine.enableKeys( ( byte ) 5, c );

		super.prepare();
		Cursor keys = Engine.display.cursor;
		// Clears the first 149 key-down flags and maps every unmapped key code to itself. free
		// later undoes only the entries that map to their own index.
		Engine.clearRange( keys.keyDown, 0, 149 );
		keys.keyTicks = 0;
		for ( short i = 0; i < 149; ++i )
			if ( keys.keyMap[ i ] == 0 )
				keys.keyMap[ i ] = i;

		// marker block
		Engine.setMarker( 1, Engine.display.cursor.marker );

		Engine.resetView( this );

		// restore items
		Sprite ui = ( Sprite ) Engine.find( 1, context );
		menuSlot = ( LabelView ) Engine.find( 20, context );
		effectSlot = ( LabelView ) Engine.find( 39, context );
		scoreBar = Engine.scroller( context, 40 );
		Engine.showAnim( false, effectSlot );

		// mainSlot is first found by id. It is replaced by addSlot in game modes 2 and 0.
		mainSlot = ( LabelView ) Engine.find( 27, context );
		for ( int i = 0; i < sprites.length; ++i )
			sprites[ i ] = ( Label ) Engine.find( 7 + i, context );
		gauge = Engine.scroller( context, 57 );

		// high score + player 1
		int i = 0;
		if ( game.gameMode == 0 || game.gameMode == 1 )
		{
			firstSlot = Engine.addSlot( 0, 32, this );
			i = 1;
		}

		// bonus piece
		if ( Engine.bonusEnabled( game ) )
		{
			bonusSlot = Engine.addSlot( i, 33, this );
			Engine.updateBonus( this );
			++i;
		}

		// player 2
		if ( game.gameMode == 2 || game.gameMode == 0 )
		{
			mainSlot = Engine.addSlot( i, 30, this );
			++i;
			if ( game.gameMode == 0 )
			{
				extraSlot = Engine.addSlot( i, 35, this );
				++i;
			}
		}

		// show a label for each slot added above
		for ( int k = 0; k < i; ++k )
			Engine.setVisible( true, ( Component ) Engine.find( 21 + k, context ) );

		// player score
		Tileset tiles = Engine.loadTileset( ( byte ) 30, true, c );
		tracks[ 0 ] = new RowSprite( game.actors[ 0 ].engine.playfield, tiles, true, 2 );
		Engine.attach( ui, tracks[ 0 ] );

		// timer bar
		timeBar = ( ScrollHandler ) Engine.find( 16, context );

		// where the piece would land
		previewDisplay = new RowSprite( tiles, 3, 0 );
		Engine.attach( ui, previewDisplay );

		// current piece
		pieceDisplay = new RowSprite( tiles, 0, 0 );
		Engine.attach( ui, pieceDisplay );
		Tetromino cp = game.actors[ 0 ].engine.current;
		// The piece display is filled only when a current piece exists and is not itself visible.
		// The landing display depends on the same test.
		boolean shouldS = cp != null && !cp.visible;
		if ( shouldS )
		{
			Engine.setPiece( cp, false, pieceDisplay );
			Engine.refresh( pieceDisplay );
		}

		// where the piece would land, in a timed game
		if ( game.timed && shouldS )
		{
			Engine.setPiece( Engine.previewPiece( game.actors[ 0 ] ), true, previewDisplay );
			Engine.refresh( previewDisplay );
		}
		else
			Engine.setVisible( false, previewDisplay );

		// held piece display
		ui = ( Sprite ) Engine.find( 6, context );
		heldDisplay = new RowSprite( tiles, 0 );
		Engine.attach( ui, heldDisplay );
		Engine.placeAt( ( short ) 0, ( short ) 0, heldDisplay );

		// set held piece
		Tetromino np = game.actors[ 0 ].engine.held;
		if ( np == null )
			Engine.setVisible( false, heldDisplay );
		else
			Engine.setPiece( np, false, heldDisplay );

		// restore hold key buttons
		for ( int k = 0; k < buttons.length; ++k )
			buttons[ k ] = ( Sprite ) Engine.find( 18 + k, context );

		// next pieces
		for ( int l = 0; l < nextDisplays.length; ++l )
		{
			Sprite line = ( Sprite ) Engine.find( 5 + l, context );
			for ( int k = 0; k < nextDisplays[ l ].length; ++k )
			{
				nextDisplays[ l ][ k ] = new RowSprite( tiles, 0 );
				Engine.attach( line, nextDisplays[ l ][ k ] );
				// The y offset is 0 for k = 0 and 1, then 44 per step after that: k = 2 gives 44
				// and k = 3 gives 88.
				Engine.placeAt( ( short ) 0, ( short ) ( k <= 1 ? 0 : ( k - 1 ) * 44 ), nextDisplays[ l ][ k ] );
			}
			Engine.showNext( ( byte ) l, this );
		}

		// must be done after cells created in case held piece exists !
		Engine.setVisible( nextDisplays[ 0 ][ 0 ].piece != null, buttons[ 0 ] );
		Engine.setVisible( heldDisplay.piece != null, buttons[ 1 ] );

		Engine.find( 5, context );

		Engine.refreshScores( this );
		Engine.refreshBackground( this );
		Engine.refreshPlayer( ( byte ) 0, this );
	}

	/**
	 * Reverses prepare: it resets self-mapped key entries, drops the touch targets and detaches
	 * every display before the Panel frees itself.
	 */
	public final void free()
	{
		Cursor c = Engine.display.cursor;
		Engine.clearRange( c.keyDown, 0, 149 );
		c.keyTicks = 0;
		for ( short i = 0; i < 149; ++i )
			if ( c.keyMap[ i ] == i )
				c.keyMap[ i ] = 0;

		// marker block
		Engine.setMarker( 2, Engine.display.cursor.marker );

		// remove items
		turnBackTarget = turnTarget = leftTarget = rightTarget = softDropTarget = dropTarget = backTarget = holdTarget = pauseTarget = null;

		// tracks[0] is set by prepare and nulled here. A free without a prepare before it, or a
		// second free, skips the detaching.
		if ( tracks[ 0 ] != null )
		{
			// timer bar
			Engine.release( timeBar, Engine.display.cursor.handlers );

			// player score
			Engine.attach( ( Sprite ) null, ( Component ) tracks[ 0 ] );
			Engine.dispose( tracks[ 0 ] );
			tracks[ 0 ] = null;

			// current piece
			Engine.attach( null, pieceDisplay );
			pieceDisplay = null;

			// held piece display
			Engine.attach( null, heldDisplay );
			heldDisplay = null;

			// where the piece would land
			Engine.attach( null, previewDisplay );
			previewDisplay = null;

			// next pieces
			for ( int i = 0; i < nextDisplays.length; ++i )
			{
				for ( int j = 0; j < nextDisplays[ i ].length; ++j )
				{
					Engine.attach( null, nextDisplays[ i ][ j ] );
					nextDisplays[ i ][ j ] = null;
				}
			}

			// scroll bars
			Engine.release( scoreBar, Engine.display.cursor.handlers );
			Engine.release( gauge, Engine.display.cursor.handlers );
		}

		super.free();
	}

	/**
	 * Keys reach pressKey and releaseKey only in state 3. In any other state the view is reset and
	 * the Panel handles the key.
	 */
	public final boolean handleKey( int key, boolean released )
	{
		if ( state == 3 )
		{
			if ( released )
				return releaseKey( key );
			return pressKey( key );
		}

		Engine.resetView( this );
		return super.handleKey( key, released );
	}

	/**
	 * Keys 52 and 54 restart the 300 repeat delay and become pendingKey. If the opposite key is
	 * already down, the press cancels repeating and returns with no move; for example, holding 52
	 * and then pressing 54 sets pendingKey to 0.
	 */
	private boolean pressKey( final int key )
	{
		// opposing movement? ('4' / '6')
		if ( key == 52 || key == 54 )
		{
			pendingKey = key;
			cooldown = 300;

			keysDown[ key == 52 ? 0 : 1 ] = true;
			if ( keysDown[ ( key == 52 ? 0 : 1 ) == 1 ? 0 : 1 ] )
			{ pendingKey = 0; return true; }
		}

		boolean handled = false;
		final Actor u = game.actors[ 0 ];
		if ( u.control != 0 )
		{
			int status = u.engine.status;
			// Moves are applied only while the actor has control and its status is 2 or 3.
			// Otherwise, and for unlisted keys, the key goes to the Panel as a press.
			if ( status == 2 || status == 3 )
			{
				handled = true;                         // assume accepted

				// check key
				switch ( key )
				{
					// rotate
					case 35:
					case 51:
					case 53:
					case 55:
						Engine.act( 2, u.engine );
						Engine.onRotated( u );
						u.events[ 10 ] = true;
						break;

					// rotate back
					case 42:
					case 49:
					case 57:
						Engine.act( 3, u.engine );
						Engine.onRotated( u );
						u.events[ 10 ] = true;
						break;

					// swap current piece with the held one
					case 48:
					{
						Engine player = u.engine;
						// The first hold stores the current piece and pulls a new one. Later holds
						// swap the two. The stored piece is reset to x 4, y 19, rotation 0 and
						// hidden. A second swap is refused while holdAllowed stays false.
						if ( player.holdAllowed )
						{
							if ( player.held == null )
							{
								player.held = player.current;
								player.current = Engine.nextPiece( player );
							}
							else
							{
								Tetromino swap = player.held;
								player.held = player.current;
								player.current = swap;
							}
							Tetromino h = player.held;
							h.x = 4;
							h.y = 19;
							h.dropped = false;
							h.visible = false;
							player.held.rotation = 0;
							Engine.record( 5, player.clock, player.stats );
							Engine.record( 2, player.clock, player.stats );
							player.delay = 500;
							player.holdAllowed = false;
						}
						break;
					}

					// hard drop
					case 50:
					{
						Engine player = u.engine;
						// Steps the piece down until it cannot fall. Status 3 with a zero delay
						// then ends the drop at once.
						while ( Engine.canFall( player.current ) )
							Engine.step( 2, player );
						player.status = 3;
						player.delay = 0;
						break;
					}

					// move left/right
					case 52: Engine.act( 0, u.engine ); Engine.onMoved( u ); break;
					case 54: Engine.act( 1, u.engine ); Engine.onMoved( u ); break;

					// enable soft-drop
					case 56:
						Engine.setSoftDrop( true, u.engine );
						break;

					default: handled = false; break;
				}
			}
		}

		if ( handled )
			return true;

		return super.handleKey( key, false );
	}

	/**
	 * Releasing one horizontal key while the other is still down hands repeating to that one. For
	 * example, with both down, releasing 52 sets pendingKey to 54. Release actions exist only for
	 * soft drop (56).
	 */
	private boolean releaseKey( final int key )
	{
		if ( key == pendingKey )
			pendingKey = 0;

		// horizontal movement?
		if ( key == 52 || key == 54 )
		{
			int indx = key == 52 ? 0 : 1;
			keysDown[ indx ] = false;
			if ( keysDown[ indx == 1 ? 0 : 1 ] )
				pendingKey = ( ( indx == 1 ? 0 : 1 ) == 1 ? 54 : 52 );

			// Reached after the released key's flag was cleared. If the other key is also up,
			// nothing is left to repeat.
			if ( !keysDown[ indx == 1 ? 0 : 1 ] && !keysDown[ indx ] )
				pendingKey = 0;
		}

		boolean handled = false;
		final Actor u = game.actors[ 0 ];
		if ( u.control != 0 )
		{
			handled = true;                         // assume accepted

			// check key
			switch ( key )
			{
				// disable soft-drop
				case 56:
					Engine.setSoftDrop( false, u.engine );
					break;
				default: handled = false; break;
			}
		}

		if ( handled )
			return true;

		return super.handleKey( key, true );
	}

	/**
	 * Targets are checked in a fixed order and the first hit wins, except the pause target, which
	 * only arms pauseArmed and lets checking go on. Hold and drop inject a press and release
	 * through the cursor. The other targets call pressKey directly, which skips the state check in
	 * handleKey.
	 */
	public final void onHold( short x, short y )
	{
		// pause game
		if ( isHit( pauseTarget, x, y ) )
			pauseArmed = true;

		// hold button
		if ( isHit( holdTarget, x, y ) )
		{
			Engine.sendKey( 48, false, Engine.display.cursor );
			Engine.sendKey( 48, true, Engine.display.cursor );
			return;
		}

		// drop button
		if ( isHit( dropTarget, x, y ) )
		{
			Engine.sendKey( 50, false, Engine.display.cursor );
			Engine.sendKey( 50, true, Engine.display.cursor );
			return;
		}

		if ( isHit( turnBackTarget, x, y ) )
		{
			pressKey( 49 );
			return;
		}

		if ( isHit( turnTarget, x, y ) )
		{
			pressKey( 51 );
			return;
		}

		if ( isHit( leftTarget, x, y ) )
		{
			leftPressed = true;
			pressKey( 52 );
			return;
		}

		if ( isHit( rightTarget, x, y ) )
		{
			rightPressed = true;
			pressKey( 54 );
			return;
		}

		if ( isHit( softDropTarget, x, y ) )
		{
			softDropPressed = true;
			pressKey( 56 );
		}
	}

	public final void onTap( short x, short y )
	{
		// Pause fires only after an earlier hold on the pause target armed it.
		if ( isHit( pauseTarget, x, y ) && pauseArmed )
		{
			pauseArmed = false;
			Engine.sendKey( 6, false, Engine.display.cursor );
			Engine.sendKey( 6, true, Engine.display.cursor );
			return;
		}

		if ( isHit( leftTarget, x, y ) )
		{
			leftPressed = false;
			releaseKey( 52 );
			return;
		}

		if ( isHit( rightTarget, x, y ) )
		{
			rightPressed = false;
			releaseKey( 54 );
			return;
		}

		if ( isHit( softDropTarget, x, y ) )
		{
			softDropPressed = false;
			releaseKey( 56 );
			return;
		}

		// return to prev view
		if ( isHit( backTarget, x, y ) )
			Engine.resetView( this );
	}

	public final boolean isHit( Component control, short x, short y )
	{
		return isHitPadded( control, x, y, 0, 0, 0, 0 );
	}

	/**
	 * Widens the control's rectangle: the left edge moves out by relX and the top by relY, and the
	 * width and height grow by relX + relW and relY + relH. For example, a control at x 10 with
	 * width 30 and relX = relW = 5 tests x from 5 with width 40.
	 */
	public final boolean isHitPadded( final Component control, short x, short y, int relY, int relH, int relX, int relW )
	{
		if ( control != null )
		{
			final short[] size = Engine.bounds( Engine.frameOf( control ) );
			if ( Engine.contains( ( short ) ( Engine.xOf( control ) - relX ), ( short ) ( Engine.yOf( control ) - relY ), ( short ) ( size[ 2 ] + relX + relW ), ( short ) ( size[ 3 ] + relY + relH ), x, y ) )
				return true;
		}
		return false;
	}

	public final void render()
	{
		// When the cursor has no surface, command 24 is issued instead of drawing.
		if ( Engine.display.cursor.surface != 0 )
			super.render();

		else
			onCommand( 24 );
	}

	public final boolean onCommand( int command )
	{
		boolean handled = true;
		switch ( command )
		{
			// blocked
			case 2:
				break;

			case 24:
				// In state 6, command 24 becomes 40, the command tick uses to leave a finished
				// level.
				if ( state == 6 )
					command = 40;
				handled = super.onCommand( command );
				break;

			default:
				handled = super.onCommand( command );
				break;
		}
		return handled;
	}

	public final void tick( int b, int elapsed )
	{
		if ( tier == 3 && !Engine.session().active )
			Engine.session().active = true;

		// Level logic runs only for tier 3 to 5. Other tiers just get the Panel tick.
		if ( tier < 3 || tier >= 6 )
		{
			super.tick( b, elapsed );
			return;
		}

		// animate bars
		if ( state != 0 )
		{
			// A bar that is not moving and has reached its end value (1000 for the gauge, 3000 for
			// the time bar) replays its effect on every tick.
			if ( !Engine.isScrolling( gauge ) && ( gauge.position >= 1000 ) )
				Engine.playEffect( ( byte ) 3, this );

			if ( !Engine.isScrolling( timeBar ) && ( timeBar.position >= 3000 ) )
				Engine.playEffect( ( byte ) 1, this );
		}

		// handle timed events
		if ( actionTimer >= 0 )
			actionTimer -= elapsed;

		boolean advanceGame = false;
		if ( actionTimer <= 0 ) switch ( state )
		{
			case 0:
				advanceGame = true;
				state = 3;
				break;

			case 1:
				if ( phase2 == 0 )
				{
					state = 3;
					advanceGame = true;
				}
				break;

			case 3: advanceGame = true; break;

			// finished - leave the level
			case 6:
				// State 6 is entered when the game ends with actionTimer set to 3000. Once that
				// runs out, the level is marked done and left. The tick returns early here,
				// without the Panel tick.
				done = true;
				onCommand( 40 );
				return;
		}

		if ( advanceGame )
		{
			if ( game.netMode != 1 )
				Engine.advance( elapsed, game );
			else
				Engine.advanceActor( elapsed, game.actors[ 0 ] );
		}

		// update current piece display
		int piece1Phase = game.actors[ 0 ].engine.status;
		// While the track animates, the phase used for effects is latched in r.lastTick. Status 2
		// during the animation sets locked, and a later status 4 ends the animation and takes 4 as
		// the new phase.
		if ( advanceGame || tracks[ 0 ].dropping || tracks[ 0 ].active )
		{
			final RowSprite r = tracks[ 0 ];

			// wait until the end of the piece animation before
			// taking the new phase

			if ( r.dropping || r.active )
			{
				if ( piece1Phase == 2 )
					r.locked = true;
				else if ( piece1Phase == 4 && r.locked )
				{
					r.dropping = r.active = r.locked = false;
					r.lastTick = piece1Phase;                   // allow immediate show of current piece
				}

				piece1Phase = r.lastTick;
			}
			else
			{
				r.lastTick = piece1Phase;
				r.locked = false;
			}

			// perform effects

			switch ( piece1Phase )
			{
				case 4:
					// The drop animation starts on the first tick of phase 4 and ends after 300 of
					// accumulated elapsed time.
					if ( r.dropping )
					{
						if ( !r.grid.changed && ( Engine.affectsNeighbors( r ) || Engine.hasLines( r ) ) )
							r.grid.changed = true;

						r.count += elapsed;

						if ( r.count >= 300 )
							r.dropping = false;
					}
					else
					{
						r.dropping = true;
						r.count = 0;

						Engine.startAnimation( r );
					}

					break;

				case 5:
					if ( r.active )
					{
						// item has finished updating?
						if ( !r.grid.changed )
						{
							// does it now have multiple lines?
							if ( Engine.hasLines( r ) )
								r.grid.changed = true;
						}

						r.offset += elapsed;

						if ( r.offset >= 300 )
							r.active = false;
					}
					else
					{
						// Phase 5 animates only when the piece affects its neighbours, again for
						// 300.
						r.grid.changed = false;

						// does this piece affect neighbors?
						if ( Engine.affectsNeighbors( r ) )
						{
							r.active = true;
							r.offset = 0;

							Engine.startAnimation( r );
						}
					}
					break;

				case 6:
					r.grid.changed = false;
					if ( Engine.hasLines( r ) )
						Engine.startAnimation( r );
					break;
			}
		}

		// advancing game?

		if ( advanceGame )
		{
			// check events

			Actor u = game.actors[ 0 ];
			Engine player = u.engine;

			// new piece
			if ( u.events[ 1 ] )
			{
				Engine.setPiece( player.current, false, pieceDisplay );
				Engine.refresh( pieceDisplay );

				if ( game.timed )
				{
					Engine.setPiece( Engine.previewPiece( u ), true, previewDisplay );
					Engine.setVisible( false, previewDisplay );
				}
			}
			if ( u.events[ 9 ] )
				if ( game.gameMode == 0 || game.gameMode == 1 )
					flashing = true;
			if ( u.events[ 10 ] )
			{
				Engine.rotateDisplay( pieceDisplay );
				Engine.rotateDisplay( previewDisplay );
			}
			if ( u.events[ 2 ] )
			{
				Engine.setPiece( null, false, pieceDisplay );
				Engine.setPiece( null, false, previewDisplay );
			}
			if ( u.events[ 11 ] )
			{
				int bonus = player.bonusIndex;
				// The bonus animation runs only while fewer than 10 pieces have been played. Its
				// source label id is 59 + bonus, so bonus 2 uses label 61.
				if ( bonus != -1 && game.actors[ 0 ].engine.pieceCount < 10 )
				{
					int v1 = 59 + bonus;
					if ( !Engine.isScrolling( gauge ) )
						Engine.playEffect( ( byte ) 3, this );

					Label srcAnim = ( Label ) Engine.find( v1, context );
					LabelView whichItem1 = ( LabelView ) Engine.find( 67, context );
					LabelView base = ( LabelView ) Engine.find( 68, context );

					Engine.play( new Label( srcAnim ), base );
					if ( base.frameCount > 1 )
					{
						Label tool = new Label();
						Label anim = base.anim;

						if ( base.ranged )
						{
							// take only the frame range
							int first = ( base.frames[ 0 ] & 0xFFFF );
							int last;

							if ( base.hasEnd )
								last = ( ( base.frames[ 1 ] & 0xFFFF ) - 1 );
							else
								last = ( base.frames[ 0 ] >> 16 );
							anim = new Label( anim, first, last - first + 1 );
						}
						Engine.copyAnim( anim, tool );
						Engine.prepareAnim( tool );

						Engine.play( tool, whichItem1 );
						Engine.showAnim( true, whichItem1 );
					}
					else
						Engine.showAnim( false, whichItem1 );

					Sprite banner = ( Sprite ) Engine.find( 58, context );
					short[] offset = Engine.offsetOf( base.anchor, base.pose );
					Engine.moveTo( offset[ 0 ], offset[ 1 ], banner );

					Engine.setBanner( ( byte ) 3, this );
					gauge.speed = 65536;
				}
				if ( bonusReady )
					bonusReady = false;
			}
			// held piece changed
			if ( u.events[ 3 ] )
			{
				Engine.setPiece( player.held, false, heldDisplay );
				Engine.setVisible( heldDisplay.piece != null, buttons[ 1 ] );
			}
			if ( u.events[ 8 ] )
				Engine.refreshBackground( this );

			// Each actor's events 0 to 14 are cleared after handling, so every flag acts once.
			// Actor 0's flags are also read above, before this loop clears them.
			for ( int pl = 0; pl < Engine.actorCount(); ++pl )
			{
				u = game.actors[ ( byte ) pl ];
				if ( u.events[ 1 ] && ( pl == 0 ) )
					Engine.showNext( ( byte ) pl, this );

				// game finished
				if ( u.events[ 13 ] )
				{
					// Outcomes 1, 2 and 3 also show banner 1, play a sound and vibrate.
					int fk = game.actors[ 0 ].engine.outcome;
					state = 6;

					LabelView anim2 = effectSlot;
					Engine.play( new Label( sprites[ 0 ] ), anim2 );
					if ( fk == 1 || fk == 2 || fk == 3 )
					{
						Engine.setBanner( ( byte ) 1, this );

						Engine.playSound( ( byte ) 0, Engine.display.cursor.sound );
						Engine.vibrate( 750 );
					}
					actionTimer = 3000;
					Engine.showAnim( true, effectSlot );

					Engine.playEffect( ( byte ) 2, this );
					Engine.setVisible( false, previewDisplay );
				}
				if ( u.events[ 11 ] )
				{
					Engine.refreshScores( this );
					Engine.refreshPlayer( ( byte ) pl, this );
				}
				for ( int ev = 0; ev < 15; ++ev )
					u.events[ ev ] = false;
			}

			// auto-repeat of a held movement key
			if ( cooldown > 0 )
				cooldown -= elapsed;
			if ( cooldown <= 0 )
			{
				int key = pendingKey;
				cooldown += 30;

				u = game.actors[ 0 ];
				if ( u.control != 0 )
					if ( u.engine.status == 2 || u.engine.status == 3 )
						switch ( key )
						{
							case 52:
								Engine.act( 0, u.engine );
								Engine.onMoved( u );
								break;
							case 54:
								Engine.act( 1, u.engine );
								Engine.onMoved( u );
								break;
						}
			}

			int piece2Phase = game.actors[ 0 ].engine.status;
			// The landing display is shown only when it has a piece and no track animation is
			// running.
			if ( piece2Phase == 2 || piece2Phase == 3 )
			{
				// animate current piece

				if ( previewDisplay.piece != null )
					if ( !tracks[ 0 ].dropping && !tracks[ 0 ].active )
						Engine.setVisible( true, previewDisplay );
				Engine.refresh( previewDisplay );
				Engine.refresh( pieceDisplay );
			}

			// bonus pieces

			if ( Engine.bonusEnabled( game ) && game.actors[ 0 ].engine.clock - spawnMark > 1000 )
			{
				spawnMark += 1000;
				Engine.updateBonus( this );
			}

			// touched events
			if ( flashing )
			{
				flashTimer -= elapsed;
				if ( flashTimer <= 0 )
				{
					flashTimer += 250;
					flashing = false;
					Engine.endFlash( this );
				}
			}
		}

		super.tick( b, elapsed );
	}

	/**
	 * Touch targets are looked up only after the Panel activates. Before that they are null and no
	 * touch hit succeeds.
	 */
	public final void activate()
	{
		super.activate();

		Engine.setupContinue( 0, null, 0, this );

		turnBackTarget = ( Sprite ) Engine.find( 71, context );
		turnTarget = ( Sprite ) Engine.find( 72, context );

		// touch controls
		leftTarget = ( Sprite ) Engine.find( 73, context );
		rightTarget = ( Sprite ) Engine.find( 74, context );
		softDropTarget = ( Sprite ) Engine.find( 75, context );

		dropTarget = ( Sprite ) Engine.find( 76, context );
		backTarget = ( Sprite ) Engine.find( 78, context );
		holdTarget = ( Sprite ) Engine.find( 77, context );
		pauseTarget = ( Sprite ) Engine.find( 79, context );
	}

	/**
	 * Countdown in the same units as elapsed, read by tick. It is set to 3000 when the game ends.
	 */
	public int actionTimer;

	public LabelView bonusSlot, effectSlot;
	public Label[] sprites = new Label[ 8 ];
	public boolean flashing;

	// area items
	public ScrollHandler scoreBar;
	public LabelView menuSlot;
	public LabelView firstSlot;
	public LabelView mainSlot;
	public LabelView extraSlot;

	/**
	 * tick tests the values 0, 1, 3 and 6. Value 3 is the only one in which handleKey moves
	 * pieces.
	 */
	public byte state;

	public Sprite backTarget,
		pauseTarget,
		dropTarget;
	public boolean pauseArmed;

}
