/*
 * Builds the whole activation screen in the constructor. A decorative backdrop sits behind a
 * scroll view, and a width-capped column holds the title, a plate with the brand row, key field,
 * error line and activate button, and a back link. Three flags drive the look: busy disables entry
 * and dims the button, keyVisible switches the field between masked and plain text, and fieldError
 * gives the field a danger outline until the next edit. The IME action, the Enter key and the
 * button all go through dispatchActivation, which hands a trimmed, non-empty key to the listener.
 * setSystemInsets adds system bar insets to the content padding.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import top.drararen.blackboxa.R;

/** Activation screen: brand plate, access-key entry, validation, and back navigation. */
public final class ActivationView extends FrameLayout implements SystemInsetAware {
    /**
     * onActivate is only called with a trimmed, non-empty key while not busy; onBack is only
     * called while not busy.
     */
    public interface Listener {
        void onActivate(String key);
        void onBack();
    }

    private static final float CONTENT_MAX_WIDTH_DP = 360f;
    private static final float GUTTER_DP = 24f;
    private static final float CONTENT_VERTICAL_DP = 32f;
    private static final float TITLE_LINE_SPACING_DP = -7f;
    private static final float CARD_TOP_DP = 26f;
    private static final float CARD_HORIZONTAL_PADDING_DP = 22f;
    private static final float CARD_VERTICAL_PADDING_DP = 24f;
    private static final float BRAND_MARK_DP = 44f;
    private static final float BRAND_GLYPH_DP = 24f;
    private static final float BRAND_GAP_DP = 10f;
    private static final float FIELD_TOP_DP = 20f;
    private static final float FIELD_HEIGHT_DP = 58f;
    private static final float FIELD_RADIUS_DP = 18f;
    private static final float FIELD_ICON_CELL_DP = 48f;
    private static final float KEY_GLYPH_DP = 22f;
    private static final float FIELD_SEPARATOR_HEIGHT_DP = 24f;
    private static final float FIELD_TEXT_PADDING_DP = 12f;
    private static final float ERROR_TOP_DP = 7f;
    private static final float ERROR_HEIGHT_DP = 18f;
    private static final float BUTTON_TOP_DP = 10f;
    private static final float BUTTON_HEIGHT_DP = 54f;
    private static final float BUTTON_ARROW_DP = 48f;
    private static final float BUTTON_RADIUS_DP = 18f;
    private static final float BACK_TOP_DP = 14f;
    private static final float BACK_HEIGHT_DP = 48f;
    private static final float TITLE_SIZE_SP = 52f;
    private static final float BUSY_ALPHA = 0.62f;
    private static final float DISABLED_ALPHA = 0.46f;

    private final LinearLayout content;
    private final LinearLayout keyField;
    private final EditText keyInput;
    private final UiKit.IconView visibilityButton;
    private final TextView errorText;
    private final FrameLayout activateButton;
    private final TextView activateLabel;
    private final UiKit.IconView activateArrow;

    /**
     * While the listener is null, activation and back requests are silently ignored.
     */
    private Listener listener;
    private boolean busy;
    private boolean keyVisible;
    /**
     * Set by showError and cleared by clearError or by any text edit; while true, the field
     * outline uses the danger colour.
     */
    private boolean fieldError;

    public ActivationView(Context context) {
        super(context);
        setBackgroundColor(UiKit.CANVAS);
        // The backdrop is added first, so it draws beneath the scroll view and fills the whole
        // screen.
        addView(new ActivationBackdropView(context),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ScrollView scroller = new ScrollView(context);
        // fillViewport stretches the content to at least the viewport height, so its CENTER
        // gravity vertically centers a column that is shorter than the screen.
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        scroller.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column width comes from the display width at construction time, minus both gutters,
        // capped at 360dp and floored at 0. For example, at 1080px and density 3, 1080 - 144 =
        // 936, which is below 1080, so the column is 936px wide.
        int availableWidth = context.getResources().getDisplayMetrics().widthPixels - dp(GUTTER_DP) * 2;
        int columnWidth = Math.min(dp(CONTENT_MAX_WIDTH_DP), Math.max(0, availableWidth));
        content.addView(column, new LinearLayout.LayoutParams(
                columnWidth, LayoutParams.WRAP_CONTENT));

        TextView title = UiKit.text(context, context.getString(R.string.activation_title),
                TITLE_SIZE_SP, UiKit.INK, UiKit.display());
        title.setLetterSpacing(-0.06f);
        title.setGravity(Gravity.START);
        // A negative extra line spacing pulls the lines of the large title closer together.
        title.setLineSpacing(dp(TITLE_LINE_SPACING_DP), 1f);
        column.addView(title, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout plate = new LinearLayout(context);
        plate.setOrientation(LinearLayout.VERTICAL);
        plate.setPadding(dp(CARD_HORIZONTAL_PADDING_DP), dp(CARD_VERTICAL_PADDING_DP),
                dp(CARD_HORIZONTAL_PADDING_DP), dp(CARD_VERTICAL_PADDING_DP));
        plate.setBackground(new ActivationPlateDrawable(context));
        LinearLayout.LayoutParams plateParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plateParams.topMargin = dp(CARD_TOP_DP);
        column.addView(plate, plateParams);
        plate.addView(createBrand(context), new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(BRAND_MARK_DP)));

        // The key field is a horizontal row: key icon cell, 1dp separator, text input, then the
        // visibility toggle.
        keyField = new LinearLayout(context);
        keyField.setOrientation(LinearLayout.HORIZONTAL);
        keyField.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(FIELD_HEIGHT_DP));
        fieldParams.topMargin = dp(FIELD_TOP_DP);
        plate.addView(keyField, fieldParams);

        FrameLayout iconCell = new FrameLayout(context);
        ImageView keyIcon = new ImageView(context);
        keyIcon.setImageResource(R.drawable.ic_key);
        keyIcon.setImageTintList(ColorStateList.valueOf(UiKit.ACCENT_BRIGHT));
        keyIcon.setContentDescription(null);
        iconCell.addView(keyIcon, new FrameLayout.LayoutParams(
                dp(KEY_GLYPH_DP), dp(KEY_GLYPH_DP), Gravity.CENTER));
        keyField.addView(iconCell, new LinearLayout.LayoutParams(
                dp(FIELD_ICON_CELL_DP), LayoutParams.MATCH_PARENT));

        View separator = new View(context);
        separator.setBackgroundColor(UiKit.HAIRLINE_STRONG);
        keyField.addView(separator, new LinearLayout.LayoutParams(
                dp(1f), dp(FIELD_SEPARATOR_HEIGHT_DP)));

        keyInput = new EditText(context);
        keyInput.setSingleLine(true);
        keyInput.setTextColor(UiKit.INK);
        keyInput.setHintTextColor(UiKit.INK_MUTED);
        keyInput.setTextSize(16f);
        keyInput.setTypeface(UiKit.medium(context));
        keyInput.setHint(R.string.access_key_hint);
        // Starts masked, matching keyVisible being false.
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        keyInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        keyInput.setPadding(dp(FIELD_TEXT_PADDING_DP), 0, dp(4f), 0);
        // A transparent background lets the key field's outlined background show through the
        // input.
        keyInput.setBackgroundColor(Color.TRANSPARENT);
        // Focus changes recolour the outline, since the idle and focused states use different
        // stroke colours.
        keyInput.setOnFocusChangeListener((view, hasFocus) -> updateKeyFieldBackground());
        // Both the IME Done action and a hardware Enter key-down trigger activation and are
        // consumed. Any other action, including the Enter key-up, is left unhandled.
        keyInput.setOnEditorActionListener((view, actionId, event) -> {
            boolean imeDone = actionId == EditorInfo.IME_ACTION_DONE;
            boolean enter = event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (imeDone || enter) {
                dispatchActivation();
                return true;
            }
            return false;
        });
        keyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit removes a shown error and re-evaluates whether the button is enabled
                // for the new text.
                if (fieldError) clearError();
                updateActivateButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Weight 1 with zero width lets the input take all the space left between the two fixed
        // 48dp cells.
        keyField.addView(keyInput, new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f));

        visibilityButton = new UiKit.IconView(context, UiKit.Icon.EYE);
        visibilityButton.setIconColor(UiKit.INK_MUTED);
        visibilityButton.setGlyphSizeDp(19f);
        visibilityButton.setClickable(true);
        visibilityButton.setFocusable(true);
        visibilityButton.setContentDescription(context.getString(R.string.show_access_key));
        visibilityButton.setBackground(UiKit.circleRipple(context, Color.TRANSPARENT,
                        UiKit.withAlpha(UiKit.INK, 0.08f), Color.TRANSPARENT, 0f));
        visibilityButton.setOnClickListener(v -> toggleKeyVisibility());
        UiKit.applyPressScale(visibilityButton);
        keyField.addView(visibilityButton, new LinearLayout.LayoutParams(
                dp(FIELD_ICON_CELL_DP), LayoutParams.MATCH_PARENT));
        // The first outline is drawn only here because updateKeyFieldBackground reads keyInput,
        // which must already exist.
        updateKeyFieldBackground();

        errorText = UiKit.text(context, "", 12f, UiKit.DANGER, UiKit.regular(context));
        errorText.setGravity(Gravity.CENTER_VERTICAL);
        // INVISIBLE keeps the fixed 18dp slot in the layout, so showing or clearing an error never
        // moves the button below it.
        errorText.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(ERROR_HEIGHT_DP));
        errorParams.topMargin = dp(ERROR_TOP_DP);
        plate.addView(errorText, errorParams);

        activateButton = new FrameLayout(context);
        activateButton.setClickable(true);
        activateButton.setFocusable(true);
        activateButton.setContentDescription(context.getString(R.string.activate));
        activateButton.setBackground(UiKit.roundedRipple(context, UiKit.ACCENT,
                        UiKit.withAlpha(UiKit.INK, 0.16f), UiKit.ACCENT_BRIGHT, 1f,
                        BUTTON_RADIUS_DP));
        activateButton.setOnClickListener(v -> dispatchActivation());
        UiKit.applyPressScale(activateButton);
        activateLabel = UiKit.text(context, context.getString(R.string.activate),
                14f, UiKit.INK, UiKit.medium(context));
        activateLabel.setGravity(Gravity.CENTER);
        activateButton.addView(activateLabel, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        activateArrow = new UiKit.IconView(context, UiKit.Icon.ARROW);
        activateArrow.setIconColor(UiKit.INK);
        activateArrow.setGlyphSizeDp(17f);
        activateArrow.setContentDescription(null);
        // The arrow overlays the centered label at the end edge of the button.
        activateButton.addView(activateArrow, new FrameLayout.LayoutParams(
                dp(BUTTON_ARROW_DP), LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.END));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(BUTTON_HEIGHT_DP));
        buttonParams.topMargin = dp(BUTTON_TOP_DP);
        plate.addView(activateButton, buttonParams);

        TextView back = UiKit.text(context, context.getString(R.string.go_back), 14f,
                UiKit.INK_SECONDARY, UiKit.medium(context));
        back.setGravity(Gravity.CENTER);
        back.setClickable(true);
        back.setFocusable(true);
        back.setBackground(UiKit.roundedRipple(context, Color.TRANSPARENT,
                        UiKit.withAlpha(UiKit.INK, 0.08f), Color.TRANSPARENT, 0f,
                        BUTTON_RADIUS_DP));
        back.setOnClickListener(v -> dispatchBack());
        UiKit.applyPressScale(back);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(BACK_HEIGHT_DP));
        backParams.topMargin = dp(BACK_TOP_DP);
        column.addView(back, backParams);
        // The field starts empty, so this leaves the button disabled and dimmed until text is
        // typed.
        updateActivateButton();
    }

    public void setListener(Listener listener) { this.listener = listener; }
    /**
     * Trimming means a key made only of whitespace counts as empty, both for enabling the button
     * and for validation.
     */
    public String getKey() { return keyInput.getText().toString().trim(); }
    /**
     * While busy, the input and visibility toggle are disabled, the label switches to its busy
     * text, and the arrow is hidden without collapsing. The back link stays clickable, but
     * dispatchBack ignores it.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
        keyInput.setEnabled(!busy);
        visibilityButton.setEnabled(!busy);
        activateLabel.setText(busy ? R.string.activating : R.string.activate);
        activateArrow.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        updateActivateButton();
    }

    /**
     * A null or empty message clears any error instead. Otherwise the text fades in from fully
     * transparent over MOTION_FAST_MS, and fieldError turns the outline to the danger colour until
     * the next edit.
     */
    public void showError(CharSequence message) {
        if (message == null || message.length() == 0) {
            clearError();
            return;
        }
        fieldError = true;
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        errorText.setAlpha(0f);
        errorText.animate().alpha(1f).setDuration(UiKit.MOTION_FAST_MS).start();
        updateKeyFieldBackground();
    }

    public void clearError() {
        fieldError = false;
        // The fade-in is cancelled so a running animation cannot raise the alpha again after the
        // error is hidden.
        errorText.animate().cancel();
        errorText.setText("");
        errorText.setVisibility(View.INVISIBLE);
        updateKeyFieldBackground();
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
        content.setPadding(dp(GUTTER_DP), Math.max(0, top) + dp(CONTENT_VERTICAL_DP),
                dp(GUTTER_DP), Math.max(0, bottom) + dp(CONTENT_VERTICAL_DP));
    }

    /**
     * Builds the brand row: a circular outlined mark followed by the wordmark text, described as a
     * whole by the brand name.
     */
    private LinearLayout createBrand(Context context) {
        LinearLayout brand = new LinearLayout(context);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setContentDescription(context.getString(R.string.brand_name));
        UiKit.IconView mark = new UiKit.IconView(context, UiKit.Icon.BRAND);
        mark.setIconColor(UiKit.ACCENT_BRIGHT);
        mark.setGlyphSizeDp(BRAND_GLYPH_DP);
        GradientDrawable markBg =
                UiKit.oval(UiKit.ACCENT_MUTED);
        markBg.setStroke(dp(1f), UiKit.HAIRLINE_STRONG);
        mark.setBackground(markBg);
        brand.addView(mark, new LinearLayout.LayoutParams(dp(BRAND_MARK_DP), dp(BRAND_MARK_DP)));
        TextView wordmark = UiKit.text(context, UiKit.brandWordmark(context),
                15f, UiKit.INK, UiKit.medium(context));
        wordmark.setLetterSpacing(-0.025f);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wordmarkParams.leftMargin = dp(BRAND_GAP_DP);
        brand.addView(wordmark, wordmarkParams);
        return brand;
    }

    /**
     * Flips between masked and visible password input. The medium typeface is reapplied because
     * changing a password input type can switch the font. The cursor is moved to the end of the
     * text, and the icon colour and accessibility description are updated to match the new state.
     */
    private void toggleKeyVisibility() {
        keyVisible = !keyVisible;
        int variation = keyVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        keyInput.setTypeface(UiKit.medium(getContext()));
        keyInput.setSelection(keyInput.length());
        visibilityButton.setIconColor(keyVisible ? UiKit.ACCENT_BRIGHT : UiKit.INK_MUTED);
        visibilityButton.setContentDescription(getContext().getString(
                keyVisible ? R.string.hide_access_key : R.string.show_access_key));
    }

    /**
     * The outline colour follows a fixed priority: error first, then focus, then the idle
     * hairline. A new outlined drawable is set on every call.
     */
    private void updateKeyFieldBackground() {
        int stroke = fieldError ? UiKit.DANGER
                : keyInput.hasFocus() ? UiKit.ACCENT_BRIGHT : UiKit.HAIRLINE_STRONG;
        keyField.setBackground(UiKit.outlined(getContext(), UiKit.RAISED,
                stroke, 1f, FIELD_RADIUS_DP));
    }

    /**
     * The button is disabled while busy or empty, and the busy dimming takes precedence. For
     * example, when busy with text the alpha is 0.62; when not busy and empty it is 0.46;
     * otherwise it is 1.
     */
    private void updateActivateButton() {
        boolean empty = getKey().isEmpty();
        activateButton.setEnabled(!busy && !empty);
        activateButton.setAlpha(busy ? BUSY_ALPHA : empty ? DISABLED_ALPHA : 1f);
    }

    /**
     * Does nothing while busy or without a listener, so no error is shown in those cases either.
     * An empty key shows the required-key error instead of calling the listener; otherwise any old
     * error is cleared before onActivate receives the trimmed key.
     */
    private void dispatchActivation() {
        if (busy || listener == null) return;
        if (getKey().isEmpty()) {
            showError(getContext().getString(R.string.access_key_required));
            return;
        }
        clearError();
        listener.onActivate(getKey());
    }

    private void dispatchBack() {
        if (!busy && listener != null) listener.onBack();
    }

    private int dp(float value) { return UiKit.dp(getContext(), value); }
}
