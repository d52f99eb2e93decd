package pe.com.talrolor.app.adapters;

/**
 * Declares no fields or methods.
 */
public class OldCollectionAdapter {
}
