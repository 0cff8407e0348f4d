package top.drararen.blackbox.fake.service.context.providers;

import android.os.IInterface;

/**
 * Wraps a content provider's interface for a hosted app's package.
 */
public interface BContentProvider {
    IInterface wrapper(IInterface contentProviderProxy, String appPkg);
}
