/*
 * Last-in, first-out stack over an ArrayList; pop removes and returns the last element and throws
 * IndexOutOfBoundsException when the stack is empty.
 */
package app.util;

import java.util.ArrayList;

public class ObjectStack<T> {
    private ArrayList<T> items;

    public ObjectStack(final int capacity) {
        this.items = new ArrayList<T>(capacity);
    }

    public void push(final T item) {
        this.items.add(item);
    }

    public T pop() {
        return this.items.remove(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
