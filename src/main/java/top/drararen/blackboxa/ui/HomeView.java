/*
 * Builds the home page as a vertical stack: a PageScrollView holding a HeaderView and a content
 * column, and that column holds a showcase carousel, a game card, a flexible spacer and a premium
 * badge. Clicks from the header, the card and the badge are all forwarded to one Listener, each
 * through a null check, so clicks before setListener are dropped. render passes the latest access
 * profile and game snapshot to the card and the badge. setSystemInsets gives the top inset to the
 * header and adds the bottom inset to the content padding.
 */
package top.drararen.blackboxa.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import top.drararen.blackboxa.R;
import top.drararen.blackboxa.access.AccessStore;
import top.drararen.blackboxa.game.CarromRuntime;

public final class HomeView extends LinearLayout implements SystemInsetAware {
    private static final float GUTTER_DP = 24f;
    private static final float CONTENT_TOP_DP = 16f;
    private static final float CONTENT_BOTTOM_DP = 76f;
    private static final float SHOWCASE_HEIGHT_DP = 144f;
    private static final float SHOWCASE_BOTTOM_MARGIN_DP = 16f;
    private static final float PREMIUM_BADGE_HEIGHT_DP = 28f;

    public interface Listener {
        void onGameAction();
        void onClearData();
        void onAppInfo();
        void onUninstall();
        void onSupport();
        void onInfo();
        void onAccess();
    }

    private final HeaderView header;
    private final GameCardView gameCard;
    private final PremiumBadgeView premiumBadge;
    private final LinearLayout content;

    private Listener listener;

    public HomeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(UiKit.CANVAS);

        header = new HeaderView(context);
        header.setTitle(context.getString(R.string.games));
        header.setOnSupportClickListener(view -> dispatchSupport());
        header.setOnInfoClickListener(view -> dispatchInfo());

        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(GUTTER_DP), dp(CONTENT_TOP_DP), dp(GUTTER_DP),
                dp(CONTENT_BOTTOM_DP));
        // Zero height with weight 1 lets the scroll view take all of this view's height.
        addView(new PageScrollView(context, header, content),
                new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        ShowcaseCarouselView showcase = new ShowcaseCarouselView(context);
        LayoutParams showcaseParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                dp(SHOWCASE_HEIGHT_DP));
        showcaseParams.bottomMargin = dp(SHOWCASE_BOTTOM_MARGIN_DP);
        content.addView(showcase, showcaseParams);

        gameCard = new GameCardView(context);
        // Adapts the card's callbacks to this view's Listener; the field is read at click time, so
        // a later setListener call still takes effect.
        gameCard.setListener(new GameCardView.Listener() {
            @Override public void onPrimaryAction() {
                if (listener != null) listener.onGameAction();
            }
            @Override public void onClearData() {
                if (listener != null) listener.onClearData();
            }
            @Override public void onAppInfo() {
                if (listener != null) listener.onAppInfo();
            }
            @Override public void onUninstall() {
                if (listener != null) listener.onUninstall();
            }
        });
        content.addView(gameCard, new LayoutParams(LayoutParams.MATCH_PARENT, dp(176)));

        // A zero-height spacer with weight 1 takes any spare height in the content column, which
        // pushes the badge after it to the bottom.
        View spacer = new View(context);
        content.addView(spacer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        premiumBadge = new PremiumBadgeView(context);
        premiumBadge.setOnClickListener(view -> dispatchAccess());
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                dp(PREMIUM_BADGE_HEIGHT_DP));
        badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(premiumBadge, badgeParams);
        // Starts with no profile and no snapshot; a null profile shows the badge as inactive.
        render(null, null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void render(AccessStore.Profile access,
                       CarromRuntime.Snapshot snapshot) {
        gameCard.render(snapshot);
        // The badge is active only when a profile exists and its isActive returns true.
        premiumBadge.render(access != null && access.isActive());
    }

    public void setAppIcon(Drawable icon) {
        gameCard.setAppIcon(icon);
    }

    public View getLaunchSourceView() {
        return gameCard.getLaunchSourceView();
    }

    public void setLaunchActionContentVisible(boolean visibleContent) {
        gameCard.setLaunchActionContentVisible(visibleContent);
    }

    public GameCardView getGameCard() {
        return gameCard;
    }

    @Override
    public void setSystemInsets(int top, int bottom) {
        header.setTopInset(top);
        // The bottom inset is added to the base bottom padding, with negative values counted as
        // zero; the other three sides are reset to their base values.
        content.setPadding(dp(GUTTER_DP), dp(CONTENT_TOP_DP),
                dp(GUTTER_DP), dp(CONTENT_BOTTOM_DP) + Math.max(0, bottom));
    }

    private void dispatchSupport() {
        if (listener != null) {
            listener.onSupport();
        }
    }

    private void dispatchInfo() {
        if (listener != null) {
            listener.onInfo();
        }
    }

    private void dispatchAccess() {
        if (listener != null) {
            listener.onAccess();
        }
    }

    private int dp(float value) {
        return UiKit.dp(getContext(), value);
    }
}
