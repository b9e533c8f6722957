// Stand-in for xUtils3's @ContentView (obfuscated org.a.h.a.a_2): the layout an Activity's view
// injection (org.a.e_2.f().a(activity)) sets as its content view.
package org.a.h.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
    int a();
}
