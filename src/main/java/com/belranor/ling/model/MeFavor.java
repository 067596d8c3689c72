package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 收藏
 */
public class MeFavor implements Serializable {

}
