// Stand-in for the TuSDK image-editing SDK's entry (org.lasque.tusdk.TuSdkGeeV1): hands out the
// multi-edit component, which edits nothing (see TuEditMultipleComponent).
package org.lasque.tusdk;

import android.app.Activity;

import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;

public class TuSdkGeeV1 {

    public static TuEditMultipleComponent editMultipleCommponent(Activity activity,
            TuSdkComponent.TuSdkComponentDelegate delegate) {
        return new TuEditMultipleComponent(activity, delegate);
    }
}
