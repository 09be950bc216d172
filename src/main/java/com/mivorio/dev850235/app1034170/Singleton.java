package com.mivorio.dev850235.app1034170;

public final class Singleton
{
	// Private constructor so that no other class can instantiate
	private Singleton() {
	}

	// The Singleton instance is created only when the holder is first accessed
	static final class Holder {
		/**
		 * Class loading of Holder makes this lazy and thread-safe without locking.
		 */
		public static final Singleton INSTANCE = new Singleton();
	}

}
