/*
 * ArrayList with null-returning getFirst and getLast on an empty list, and a removeLast that does
 * nothing when the list is empty.
 */
package com.jaltanor.appyou.utils;

import java.util.ArrayList;
import java.util.Collection;

public class List<T> extends ArrayList<T> {
	public T getFirst() {
		if(this.size() == 0)return null;
		return this.get(0);
	}
	public T getLast() {
		if(this.size() == 0)return null;
		return this.get(this.size()-1);
	}
	public void removeLast() {
		if(this.size() > 0)this.remove(this.size() - 1);
	}
	
	public List() {
		super();
	}
	public List(int capacity) {
		super(capacity);
	}
	public List(Collection<? extends T> c) {
		super(c);
	}
}
