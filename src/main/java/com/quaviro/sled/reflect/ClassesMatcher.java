/*
 * Wraps a parameter-type array so it can key a HashMap: equality is element by element and the
 * hash comes from Arrays.hashCode, so two matchers for (String, int) find the same cached Method.
 */
package com.quaviro.sled.reflect;

import java.util.Arrays;

public class ClassesMatcher
{
	public Class[] classes = null;
	
	public ClassesMatcher(Class[] classes) {
		this.classes = classes;
	}
	
	public boolean equals(Object o) {
		ClassesMatcher that = (ClassesMatcher)o;
		if(this.classes.length == that.classes.length) {
			boolean allEqual = true;
			for(int i = 0; i < classes.length; i++) {
				if(!this.classes[i].equals(that.classes[i])){
					allEqual = false;
					break;
				}
			}
			return allEqual;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(classes);
	}
}
