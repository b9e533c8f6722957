// Stand-in for TuSDK's multi-edit component (org.lasque.tusdk.impl.components): its options are
// accepted, and showComponent() finishes at once through the delegate with a TuSdkResult that
// holds the input image unedited (no editor screen exists here).
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.graphics.Bitmap;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

import java.io.File;

public class TuEditMultipleComponent {

    private final TuSdkComponent.TuSdkComponentDelegate delegate;
    private final ComponentOption option = new ComponentOption();
    private ImageSqlInfo imageSqlInfo;

    public TuEditMultipleComponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        this.delegate = delegate;
    }

    public void setImageSqlInfo(ImageSqlInfo imageSqlInfo) {
        this.imageSqlInfo = imageSqlInfo;
    }

    public void setTempFilePath(File tempFile) {
    }

    public void setImage(Bitmap image) {
    }

    public void setAutoDismissWhenCompleted(boolean autoDismiss) {
    }

    public ComponentOption componentOption() {
        return option;
    }

    public void showComponent() {
        TuSdkResult result = new TuSdkResult();
        result.imageSqlInfo = imageSqlInfo;
        // The delegate runs before showComponent returns, with a null error and fragment, whereas
        // TuSDK calls it only after the user finishes in its editor screen.
        delegate.onComponentFinished(result, null, null);
    }

    public static class ComponentOption {

        private final EditMultipleOption editMultipleOption = new EditMultipleOption();

        public EditMultipleOption editMultipleOption() {
            return editMultipleOption;
        }
    }

    public static class EditMultipleOption {

        public void disableModule(TuEditActionType module) {
        }
    }
}
