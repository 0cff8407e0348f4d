/*
 * Empty VpnService subclass; it adds no behaviour of its own.
 */
package top.drararen.blackbox.proxy;

import android.net.VpnService;

public class ProxyVpnService extends VpnService {
}
