// Stand-in for xUtils3's @ViewInject (obfuscated org.a.h.a.c_2): the view id a field is filled
// from by the view injection (org.a.e_2.f()).
package org.a.h.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface c_2 {
    int a();
}
