package com.dalrolor.entities;

/**
 * A patient's review of a doctor: the star level, the text, the reviewer's name and whether the
 * review was posted anonymously.
 */
public class Comment {
    public int id;
    public int level;
    public String content;
    public String realName;
    public int isAnonymous;
    public String createTime;
}
