/*
 * Declares an empty class with no fields or methods.
 */
package pe.com.talrolor.app.adapters;

public class ViewsBannersAdatper {
}
