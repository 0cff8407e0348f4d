/*
 * Declares an activity class that extends ProxyActivity without adding any code, plus fifty empty
 * nested subclasses P0 through P49. Each nested class inherits everything from
 * TransparentProxyActivity, and through it from ProxyActivity, so they all behave identically and
 * differ only in their fully qualified class names. Any change to behaviour belongs in
 * ProxyActivity, since nothing here overrides it.
 */
package top.drararen.blackbox.proxy;

/**
 * Has no members of its own; every field, callback and method comes from ProxyActivity, so its
 * class name is the only thing it contributes.
 */
public class TransparentProxyActivity extends ProxyActivity {

    /**
     * Empty subclass like its siblings down to P0; adding a member to one of them would make that
     * class alone diverge from the rest.
     */
    public static class P49 extends TransparentProxyActivity {
    }

    public static class P48 extends TransparentProxyActivity {
    }

    public static class P47 extends TransparentProxyActivity {
    }

    public static class P46 extends TransparentProxyActivity {
    }

    public static class P45 extends TransparentProxyActivity {
    }

    public static class P44 extends TransparentProxyActivity {
    }

    public static class P43 extends TransparentProxyActivity {
    }

    public static class P42 extends TransparentProxyActivity {
    }

    public static class P41 extends TransparentProxyActivity {
    }

    public static class P40 extends TransparentProxyActivity {
    }

    public static class P39 extends TransparentProxyActivity {
    }

    public static class P38 extends TransparentProxyActivity {
    }

    public static class P37 extends TransparentProxyActivity {
    }

    public static class P36 extends TransparentProxyActivity {
    }

    public static class P35 extends TransparentProxyActivity {
    }

    public static class P34 extends TransparentProxyActivity {
    }

    public static class P33 extends TransparentProxyActivity {
    }

    public static class P32 extends TransparentProxyActivity {
    }

    public static class P31 extends TransparentProxyActivity {
    }

    public static class P30 extends TransparentProxyActivity {
    }

    public static class P29 extends TransparentProxyActivity {
    }

    public static class P28 extends TransparentProxyActivity {
    }

    public static class P27 extends TransparentProxyActivity {
    }

    public static class P26 extends TransparentProxyActivity {
    }

    public static class P25 extends TransparentProxyActivity {
    }

    public static class P24 extends TransparentProxyActivity {
    }

    public static class P23 extends TransparentProxyActivity {
    }

    public static class P22 extends TransparentProxyActivity {
    }

    public static class P21 extends TransparentProxyActivity {
    }

    public static class P20 extends TransparentProxyActivity {
    }

    public static class P19 extends TransparentProxyActivity {
    }

    public static class P18 extends TransparentProxyActivity {
    }

    public static class P17 extends TransparentProxyActivity {
    }

    public static class P16 extends TransparentProxyActivity {
    }

    public static class P15 extends TransparentProxyActivity {
    }

    public static class P14 extends TransparentProxyActivity {
    }

    public static class P13 extends TransparentProxyActivity {
    }

    public static class P12 extends TransparentProxyActivity {
    }

    public static class P11 extends TransparentProxyActivity {
    }

    public static class P10 extends TransparentProxyActivity {
    }

    public static class P9 extends TransparentProxyActivity {
    }

    public static class P8 extends TransparentProxyActivity {
    }

    public static class P7 extends TransparentProxyActivity {
    }

    public static class P6 extends TransparentProxyActivity {
    }

    public static class P5 extends TransparentProxyActivity {
    }

    public static class P4 extends TransparentProxyActivity {
    }

    public static class P3 extends TransparentProxyActivity {
    }

    public static class P2 extends TransparentProxyActivity {
    }

    public static class P1 extends TransparentProxyActivity {
    }

    /**
     * Last of the fifty subclasses, numbered from P49 down to P0 with none skipped; a new one
     * added here inherits the same behaviour with no further code.
     */
    public static class P0 extends TransparentProxyActivity {
    }
}
