/*
 * Receives, via Gson, the server's reply to a task update: a numeric status code, a success flag,
 * and the id and instant of the task occurrence it refers to.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class TaskUpdateResponse {

    @SerializedName("Status")
    private long status;

    @SerializedName("Success")
    private boolean success;

    @SerializedName("TaskID")
    private String taskId;

    @SerializedName("TaskInstant")
    private String taskInstant;

    public String getTaskId() {
        return taskId;
    }

    /**
     * The setters allow a response to be built or adjusted locally; the success flag can only come
     * from deserialization, since it has no setter.
     */
    public void setStatus(long status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskInstant() {
        return taskInstant;
    }

    public void setTaskInstant(String taskInstant) {
        this.taskInstant = taskInstant;
    }

    public long getStatusCode() {
        return status;
    }

    public boolean isSuccess() { return success; }
}
