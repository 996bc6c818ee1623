// Stand-in for the permission check that ChatActivity calls under the short name l.b_2 (its
// support library is not available here): hands on to Context.checkSelfPermission.
package l;

import android.content.Context;

public class b_2 {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
