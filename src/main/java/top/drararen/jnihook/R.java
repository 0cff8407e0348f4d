package top.drararen.jnihook;

public final class R {
    private R(){}
}
