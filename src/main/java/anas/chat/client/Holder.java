/*
 * Mutable box whose public value field lets a method hand a result back through an argument.
 */
package anas.chat.client;

public class Holder<T> {
	public T value;
}
