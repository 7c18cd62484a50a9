/*
 * Static helpers over arrays and collections: a linear index search, two joins that put a
 * delimiter between the toString of each element, and a predicate test over a list.
 */
package com.quaviro.sled.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * 数组工具函数集
 *
 */
public class ArrayUtil {
	/**
	 * 返回第一次出现的 index
	 * @param array 数组
	 * @param oj 要搜索的对象
	 * @return >=0 则表示是 array 中的 index，否则为 -1
	 */
	public static <T> int indexOf(T[] array, T oj)
	{
		// equals is called on each element, so elements up to the first match must be non-null;
		// the first match wins.
		int len = array.length;
		for(int i = 0 ; i < len ; i++){
			if(array[i].equals(oj)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 数组拼接
	 * @param array 要组装成字符串的数组
	 * @param delimiter 分隔符
	 */
	public static String join(Object[] array, String delimiter){
		String result;
		if (array.length == 0) {
			result = "";
		} else {
			// Seeding the buffer with the first element puts the delimiter only between items, so
			// [a,b,c] with "," gives "a,b,c".
			StringBuffer buffer = new StringBuffer(array[0].toString());
			int len = array.length;
			for (int i = 1; i < len; i++) {
				buffer.append(delimiter).append(array[i].toString());
			}
			
			result = buffer.toString();
		}
		return result;
	}
	
	/**
	 * 数组拼接
	 * @param array 要组装成字符串的数组
	 * @param delimiter 分隔符
	 */
	public static <T> String join(AbstractCollection<T> array, String delimiter){
		String result;
		if (array.isEmpty()) {
			result = "";
		} else {
			Iterator<T> iter = array.iterator();
			StringBuffer buffer = new StringBuffer(iter.next().toString());
			while (iter.hasNext()) {
				buffer.append(delimiter).append(iter.next().toString());
			}
			
			result = buffer.toString();
		}
		return result;
	}
	
	public static <T> Boolean contains(List<T> array, Method.Func1<T, Boolean> condition){
		for(T t : array){
			// Stops at the first element the condition accepts.
			if(condition.invoke(t)){
				return true;
			}
		}
		return false;
	}
}
