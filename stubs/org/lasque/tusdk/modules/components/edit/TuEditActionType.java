// Stand-in for TuSDK's edit module types (org.lasque.tusdk.modules.components.edit): the modules
// the app turns off.
package org.lasque.tusdk.modules.components.edit;

public enum TuEditActionType {
    TypeSticker,
    TypeSkin
}
