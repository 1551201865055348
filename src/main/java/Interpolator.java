/// an interpolator, used for animation
public final class Interpolator extends Handler
{
	public byte flags;

	// data type
	public byte type;

	// the time line for this interpolator
	public short[] params;

	// current values for items the interpolator affects
	public int[] values;

	// combining handlers and interpolators

		// current object of interest
		public Handler target;

		// res index to pass to target as tag
		public int slot;

			// set once the target has been told this interpolator started
			public byte started;
			// set once values have been pushed to the target
			public byte settled;

	public Interpolator( int T )
	{
		type = ( byte ) T;

		// create arrays

		if ( T != 1 )
		{
			values = new int[ 12 ];
			return;
		}
		values = new int[ 12 ];
	}

	public final void handleInput( final int time, final int activity )
	{
		if ( ( target == null ) )
			return;

		final short[] ip = params;
		final int[] output = values;
		final int[] val = Engine.scratch;
		int now = time;

		final short count = ip[ 1 ];                        // number of values
		// The time line length is ip[6] scaled by 2 to the power ip[4]; with 0 here, time is not
		// wrapped.
		final int stages = ip[ 6 ] << ip[ 4 ];              // length of the time line
		if ( stages != 0 )
		{
			now %= stages;
			// Java's % keeps the sign of the dividend. For example, -250 wrapped into 1000 becomes
			// 750.
			if ( now < 0 )
				now += stages;
		}

		final int group = Engine.findKey( now, ip );
		Engine.readKey( group, val, 0, ip );

		if ( ip[ 5 ] == 1 ) // interpolate between keys
		{
			Engine.readKey( group + 1, val, 4, ip );

			int keyA = Engine.keyIndex( group, ip ),
				keyB = Engine.keyIndex( group + 1, ip );

			// evaluate times at keys

			int t1 = ip[ 8 + keyA ] << ip[ 4 ],
				t2 = ip[ 8 + keyB ] << ip[ 4 ];

			// wrap-over past the last key
			if ( keyA > keyB ) { if ( now < t2 ) now += stages; t2 = t2 + stages; }

			int delta = t2 - t1;
			if ( delta != 0 )
			{
				int adjust = ( ( delta < 0 ) ? -( delta >> 1 ) : ( delta >> 1 ) );
				for ( int i = 0; i < count; ++i )
				{
					int frame1 = val[ i ];
					int frame2 = val[ 4 + i ];

					// This is a linear blend, with half rounded away from zero. For example,
					// values 0 and 10 with t1 = 0, t2 = 100 and now = 25 give 250 + 50 = 300, then
					// 300 / 100 = 3.
					int v = ( t2 - now ) * frame1 + ( now - t1 ) * frame2;
					v += ( ( v < 0 ) ? -adjust : adjust );          // round to nearest
					val[ i ] = ( v / delta );
				}
			}
		}

		for ( int i = 0; i < count; ++i )
			output[ i ] = val[ i ];

		/// perform effect

		if ( ( target == null ) )
			return;                             // may have just been removed

		// for onetime actions
		if ( started == 0 )
		{
			// The target is told once, before any value is pushed, that this interpolator is
			// running.
			target.apply( slot, false, this );
			started = 1;
		}

		boolean changed = false;

		// find out if value set by interpolator has changed

		if ( settled != 0 )
		{
			// compare with the values last pushed
			for ( int i = 0; i < 4; ++i )
			{
				if ( this.values[ 8 + i ] != this.values[ i ] )
				{
					changed = true;
					break;
				}
			}
		}
		else
			changed = true;

		if ( changed )
		{
			target.apply( slot, true, this );
			for ( int j = 0; j < 4; ++j )
				values[ 8 + j ] = values[ 0 + j ];
			settled = 1;
		}
	}
}
