package com.belranor.ling.activity.store;

/**
 * Changes the picture of a running map-centre ad (extra "ad", ad_type 2, from
 * MerchantAdManagerActivity): the same screen as the home-page one, which crops a square logo for
 * this type.
 */
public class MerchantAdUpdateMapCenterActivity extends MerchantAdUpdateHomeActivity {
}
