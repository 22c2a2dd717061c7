package unnamed;

/** Holds a platform AccessibilityNodeInfo (as Object) for AccessibilityDelegateCompat. */
public class AccessibilityNodeInfoWrapper {
    private final Object info;

    public AccessibilityNodeInfoWrapper(Object info) {
        this.info = info;
    }

    public Object unwrap() {
        return info;
    }
}
