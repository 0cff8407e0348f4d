/*
 * Lets a screen receive the system bar insets for its top and bottom edges.
 */
package top.drararen.blackboxa.ui;

public interface SystemInsetAware {
    void setSystemInsets(int topInset, int bottomInset);
}
