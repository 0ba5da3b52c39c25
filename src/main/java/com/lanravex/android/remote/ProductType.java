/*
 * Names the two product variants a RemoteSession reports through getProductType.
 */
package com.lanravex.android.remote;

public enum ProductType {
    AsDoctor(),
    DHPro(),
    ;
}
