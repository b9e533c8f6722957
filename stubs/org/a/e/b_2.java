// Stand-in for xUtils3's DbException (obfuscated org.a.e.b_2): the checked exception of the
// database adapter org.a.a_2; it wraps the exception org.xutils threw.
package org.a.e;

import org.xutils.ex.DbException;

public class b_2 extends DbException {

    public b_2(Throwable cause) {
        super(cause);
    }
}
