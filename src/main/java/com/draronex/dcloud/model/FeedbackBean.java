/*
 * Mutable bean for one feedback entry: contact number, content, path, question type and a list of
 * attached file entries, all reached through plain getters and setters with no checks.
 */
package com.draronex.dcloud.model;

import java.util.List;

public class FeedbackBean {

    /**
     * Every field starts null, and no setter trims or validates its input.
     */
    private String contactNum;
    private String feedbackContent;
    private String path;
    private String questionType;

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.feedbackContent = feedbackContent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getContactNum() {
        return contactNum;
    }

    public String getFeedbackContent() {
        return feedbackContent;
    }

    public String getPath() {
        return path;
    }

    public String getQuestionType() {
        return questionType;
    }

    /**
     * Null until setFileList is called; the getter hands back the same list object that was set,
     * so callers share it.
     */
    private List<FileList> fileList;

    public List<FileList> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileList> fileList) {
        this.fileList = fileList;
    }

    /**
     * Static nested entry for one attached file. status is a boxed Boolean, so an unset entry
     * returns null rather than false.
     */
    public static class FileList {

        private String id;
        private String ossPath;
        private String path;
        private Boolean status;

        public String getId() {
            return id;
        }

        public String getOssPath() {
            return ossPath;
        }

        public String getPath() {
            return path;
        }

        public Boolean getStatus() {
            return status;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setOssPath(String ossPath) {
            this.ossPath = ossPath;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setStatus(Boolean status) {
            this.status = status;
        }
    }
}
