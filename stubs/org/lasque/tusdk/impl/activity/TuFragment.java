// Stand-in for TuSDK's editor screen (org.lasque.tusdk.impl.activity.TuFragment): no editor
// screen exists here, so the delegate always gets null for it.
package org.lasque.tusdk.impl.activity;

public class TuFragment {
}
