/*
 * Declares a public class with no fields or methods of its own.
 */
package pe.com.talrolor.app.adapters;

public class CollectionAdapter {
}
