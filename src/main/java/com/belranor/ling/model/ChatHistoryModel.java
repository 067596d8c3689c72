package com.belranor.ling.model;

import java.io.Serializable;

/**
 * 聊天记录
 */
public class ChatHistoryModel implements Serializable {

}
