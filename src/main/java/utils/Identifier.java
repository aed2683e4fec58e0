/*
 * Hands out increasing integer ids from a counter guarded by a lock that callers may share.
 */
package utils;

import java.util.concurrent.locks.ReentrantLock;

public class Identifier{
	public int id;
	
	public ReentrantLock lock;
	
	public Identifier(int id, ReentrantLock lock) {
		this.id = id;
		this.lock = lock;
	}
	
	/**
	 * Starting from id 5, the first call returns 6.
	 */
	public int getNewId(){
		lock.lock();
		id++;
		int new_id = id;
		lock.unlock();
		return new_id;
	}
}
