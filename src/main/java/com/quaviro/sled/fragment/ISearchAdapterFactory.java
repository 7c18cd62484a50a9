/*
 * Comparable factories that each create a search adapter. Sorting a collection of them puts higher
 * priorities first, so their adapters come earlier.
 */
package com.quaviro.sled.fragment;

public abstract class ISearchAdapterFactory implements Comparable<ISearchAdapterFactory>{
    protected abstract int getPriority();

    @Override
    public  int compareTo(ISearchAdapterFactory another) {
        int myPriority = getPriority();
        int anotherPriority = another.getPriority();
        // Orders by descending priority. For priorities 5 and 3, the 5 compares as -1 and so sorts
        // before the 3. Equal priorities give 0.
        return myPriority > anotherPriority ? -1 : (myPriority < anotherPriority ? 1 : 0);
    }

    public abstract ISearchAdapter createSearchAdapter();
}
