package unnamed;

/** Holds a platform AccessibilityNodeProvider (as Object) for AccessibilityDelegateCompat. */
public class AccessibilityNodeProviderWrapper {
    private final Object provider;

    public AccessibilityNodeProviderWrapper(Object provider) {
        this.provider = provider;
    }

    public Object unwrap() {
        return provider;
    }
}
