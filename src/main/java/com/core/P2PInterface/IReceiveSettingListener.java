/*
 * Marker interface that adds nothing to ISettingListener, only a name in this package.
 */
package com.core.P2PInterface;

import com.welteren.gcd10000.core.P2PInterface.ISettingListener;

public interface IReceiveSettingListener extends ISettingListener {

}
