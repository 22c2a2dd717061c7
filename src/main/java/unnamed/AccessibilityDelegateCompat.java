/*
 * Routes a View's accessibility callbacks through one implementation chosen by platform level. A
 * static block picks a shared strategy and a shared default delegate from the strategy's
 * newDelegate. Each instance also builds its own platform delegate through the strategy. The
 * platform calls that per-instance delegate, which forwards each callback to the matching public
 * method here; those methods pass the call, with the shared default delegate, back to the
 * strategy. Overriding a public method therefore changes what the platform sees. Below level 14
 * every call is a no-op or returns a fixed value.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityDelegateCompat
{
  /**
   * Chosen once, when the class is initialised; all instances and calls share it.
   */
  private static AccessibilityImpl impl;
  /**
   * Platform-side delegate for this instance; it calls back into this object's public methods. It
   * is null below level 14, since BaseImpl creates none.
   */
  final Object nativeDelegate;
  /**
   * Passed as the first argument to every strategy call, so default handling comes from one object
   * for all instances; null below level 14.
   */
  private static final Object implState;
  
  Object getNativeDelegate()
  {
    return this.nativeDelegate;
  }
  
  public AccessibilityDelegateCompat()
  {
    // Class initialisation has already set impl before any constructor runs.
    this.nativeDelegate = impl.createNativeDelegate(this);
  }
  
  /**
   * Like the other public callbacks, this goes to the shared default delegate, not to
   * nativeDelegate, which gives the default handling for the event.
   */
  public void sendAccessibilityEvent(View host, int eventType)
  {
    impl.sendAccessibilityEvent(implState, host, eventType);
  }
  
  public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event)
  {
    impl.sendAccessibilityEventUnchecked(implState, host, event);
  }
  
  public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event)
  {
    return impl.dispatchPopulateAccessibilityEvent(implState, host, event);
  }
  
  public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
  {
    impl.onPopulateAccessibilityEvent(implState, host, event);
  }
  
  public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
  {
    impl.onInitializeAccessibilityEvent(implState, host, event);
  }
  
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoWrapper info)
  {
    impl.onInitializeAccessibilityNodeInfo(implState, host, info);
  }
  
  /**
   * Below level 14 BaseImpl answers true; from 14 up the shared default delegate decides.
   */
  public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
  {
    return impl.onRequestSendAccessibilityEvent(implState, host, child, event);
  }
  
  /**
   * Null below level 16, because only Api16Impl overrides this lookup; from 16 up a non-null
   * platform provider comes back wrapped.
   */
  public AccessibilityNodeProviderWrapper getAccessibilityNodeProvider(View host)
  {
    return impl.getAccessibilityNodeProvider(implState, host);
  }
  
  /**
   * False below level 16: Api14Impl inherits BaseImpl's answer.
   */
  public boolean performAccessibilityAction(View host, int action, Bundle args)
  {
    return impl.performAccessibilityAction(implState, host, action, args);
  }
  static
  {
    // Highest level is tested first, so a level-16 device gets Api16Impl, which extends Api14Impl
    // and keeps its event forwarding.
    if (Build.VERSION.SDK_INT >= 16) {
      impl = new Api16Impl();
    } else if (Build.VERSION.SDK_INT >= 14) {
      impl = new Api14Impl();
    } else {
      impl = new BaseImpl();
    }
    // Must follow the choice of impl, because the strategy creates it: Api14Impl and Api16Impl
    // return a default platform delegate, BaseImpl returns null.
    implState = impl.newDelegate();
  }
  
  /**
   * Forwards each event call to AccessibilityDelegateApi14 with the given delegate. It does not
   * override the node-provider lookup or performAccessibilityAction, so those keep BaseImpl's null
   * and false.
   */
  static class Api14Impl extends AccessibilityDelegateCompat.BaseImpl
  {
    @Override
    public Object newDelegate()
    {
      return AccessibilityDelegateApi14.newDefaultDelegate();
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event)
    {
      return AccessibilityDelegateApi14.dispatchPopulateAccessibilityEvent(delegate, host, event);
    }
    
    @Override
    public void onInitializeAccessibilityEvent(Object delegate, View host, AccessibilityEvent event)
    {
      AccessibilityDelegateApi14.onInitializeAccessibilityEvent(delegate, host, event);
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(Object delegate, View host, AccessibilityNodeInfoWrapper info)
    {
      // Unwrapped so the platform call receives the raw node-info object the wrapper holds.
      AccessibilityDelegateApi14.onInitializeAccessibilityNodeInfo(delegate, host, info.unwrap());
    }
    
    @Override
    public void onPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event)
    {
      AccessibilityDelegateApi14.onPopulateAccessibilityEvent(delegate, host, event);
    }
    
    @Override
    public boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event)
    {
      return AccessibilityDelegateApi14.onRequestSendAccessibilityEvent(delegate, host, child, event);
    }
    
    @Override
    public void sendAccessibilityEvent(Object delegate, View host, int eventType)
    {
      AccessibilityDelegateApi14.sendAccessibilityEvent(delegate, host, eventType);
    }
    
    @Override
    public void sendAccessibilityEventUnchecked(Object delegate, View host, AccessibilityEvent event)
    {
      AccessibilityDelegateApi14.sendAccessibilityEventUnchecked(delegate, host, event);
    }
    
    /**
     * The bridge captures compat and sends each platform callback to its public method, so an
     * override of that method is what the platform runs.
     */
    @Override
    public Object createNativeDelegate(final AccessibilityDelegateCompat compat)
    {
      return AccessibilityDelegateApi14.newDelegate(new AccessibilityDelegateApi14.Bridge()
      {
        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event)
        {
          return compat.dispatchPopulateAccessibilityEvent(host, event);
        }
        
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
        {
          compat.onInitializeAccessibilityEvent(host, event);
        }
        
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, Object info)
        {
          // Raw node info from the platform is wrapped before it reaches compat, the reverse of
          // the unwrap above.
          compat.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoWrapper(info));
        }
        
        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
        {
          compat.onPopulateAccessibilityEvent(host, event);
        }
        
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
        {
          return compat.onRequestSendAccessibilityEvent(host, child, event);
        }
        
        @Override
        public void sendAccessibilityEvent(View host, int eventType)
        {
          compat.sendAccessibilityEvent(host, eventType);
        }
        
        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event)
        {
          compat.sendAccessibilityEventUnchecked(host, event);
        }
      });
    }
  }
  
  /**
   * Used below level 14: creates no delegates and answers every query with a fixed value, ignoring
   * its arguments.
   */
  static class BaseImpl
    implements AccessibilityDelegateCompat.AccessibilityImpl
  {
    @Override
    public Object newDelegate()
    {
      return null;
    }
    
    @Override
    public boolean dispatchPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event)
    {
      return false;
    }
    
    @Override
    public void onInitializeAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {}
    
    @Override
    public void onInitializeAccessibilityNodeInfo(Object delegate, View host, AccessibilityNodeInfoWrapper info) {}
    
    @Override
    public void onPopulateAccessibilityEvent(Object delegate, View host, AccessibilityEvent event) {}
    
    @Override
    public boolean onRequestSendAccessibilityEvent(Object delegate, ViewGroup host, View child, AccessibilityEvent event)
    {
      // The only boolean query answered true; the other two return false.
      return true;
    }
    
    @Override
    public void sendAccessibilityEvent(Object delegate, View host, int eventType) {}
    
    @Override
    public void sendAccessibilityEventUnchecked(Object delegate, View host, AccessibilityEvent event) {}
    
    @Override
    public Object createNativeDelegate(AccessibilityDelegateCompat compat)
    {
      // Leaves nativeDelegate null for every instance created below level 14.
      return null;
    }
    
    @Override
    public AccessibilityNodeProviderWrapper getAccessibilityNodeProvider(Object delegate, View host)
    {
      return null;
    }
    
    @Override
    public boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args)
    {
      return false;
    }
  }
  
  /**
   * Nine callbacks, each taking the delegate object first, plus two factories: newDelegate for the
   * shared default delegate and createNativeDelegate for each instance's bridge.
   */
  static abstract interface AccessibilityImpl
  {
    public abstract Object newDelegate();
    
    public abstract boolean dispatchPopulateAccessibilityEvent(Object paramObject, View paramView, AccessibilityEvent paramAccessibilityEvent);
    
    public abstract void onInitializeAccessibilityEvent(Object paramObject, View paramView, AccessibilityEvent paramAccessibilityEvent);
    
    public abstract void onInitializeAccessibilityNodeInfo(Object paramObject, View paramView, AccessibilityNodeInfoWrapper paramInfo);
    
    public abstract void onPopulateAccessibilityEvent(Object paramObject, View paramView, AccessibilityEvent paramAccessibilityEvent);
    
    public abstract boolean onRequestSendAccessibilityEvent(Object paramObject, ViewGroup paramViewGroup, View paramView, AccessibilityEvent paramAccessibilityEvent);
    
    public abstract AccessibilityNodeProviderWrapper getAccessibilityNodeProvider(Object paramObject, View paramView);
    
    public abstract void sendAccessibilityEvent(Object paramObject, View paramView, int paramInt);
    
    public abstract void sendAccessibilityEventUnchecked(Object paramObject, View paramView, AccessibilityEvent paramAccessibilityEvent);
    
    public abstract Object createNativeDelegate(AccessibilityDelegateCompat paramAccessibilityDelegateCompat);
    
    public abstract boolean performAccessibilityAction(Object paramObject, View paramView, int paramInt, Bundle paramBundle);
  }
  
  /**
   * Keeps all level-14 forwarding and newDelegate, and adds provider lookup and action handling
   * through AccessibilityDelegateApi16.
   */
  static class Api16Impl
    extends AccessibilityDelegateCompat.Api14Impl
  {
    @Override
    public Object createNativeDelegate(final AccessibilityDelegateCompat compat)
    {
      // Replaces the level-14 bridge with one that also forwards provider lookup and actions back
      // to compat.
      return AccessibilityDelegateApi16.newDelegate(new AccessibilityDelegateApi16.Bridge()
      {
        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event)
        {
          return compat.dispatchPopulateAccessibilityEvent(host, event);
        }
        
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
        {
          compat.onInitializeAccessibilityEvent(host, event);
        }
        
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, Object info)
        {
          compat.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoWrapper(info));
        }
        
        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event)
        {
          compat.onPopulateAccessibilityEvent(host, event);
        }
        
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event)
        {
          return compat.onRequestSendAccessibilityEvent(host, child, event);
        }
        
        @Override
        public void sendAccessibilityEvent(View host, int eventType)
        {
          compat.sendAccessibilityEvent(host, eventType);
        }
        
        @Override
        public void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event)
        {
          compat.sendAccessibilityEventUnchecked(host, event);
        }
        
        @Override
        public Object getAccessibilityNodeProvider(View host)
        {
          AccessibilityNodeProviderWrapper provider = compat.getAccessibilityNodeProvider(host);
          // The platform gets the raw provider, so the wrapper is unwrapped; a null from compat
          // passes through as null.
          return provider != null ? provider.unwrap() : null;
        }
        
        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args)
        {
          return compat.performAccessibilityAction(host, action, args);
        }
      });
    }
    
    @Override
    public AccessibilityNodeProviderWrapper getAccessibilityNodeProvider(Object delegate, View host)
    {
      // Wrapped only when present, so callers get null rather than a wrapper around null.
      Object provider = AccessibilityDelegateApi16.getAccessibilityNodeProvider(delegate, host);
      if (provider != null) {
        return new AccessibilityNodeProviderWrapper(provider);
      }
      return null;
    }
    
    @Override
    public boolean performAccessibilityAction(Object delegate, View host, int action, Bundle args)
    {
      return AccessibilityDelegateApi16.performAccessibilityAction(delegate, host, action, args);
    }
  }
}
