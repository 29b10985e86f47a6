/*
 * Builds the Gson request body that reports one action on one task occurrence. It takes the task
 * id from the instance's details, the occurrence's instant string, and the action as its integer
 * code.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class TaskActionRequest {

  public enum ActionType {
    TASK_INSTANCE_VIEWED(21);

    private final int _value;
    ActionType(int jsonValue) {
      this._value = jsonValue;
    }
    public int getIntegerValue() {
      return this._value;
    }
  }

  @SerializedName("TaskID")
  private String taskId;

  @SerializedName("TaskInstant")
  private String taskInstant;

  @SerializedName("Action")
  private int actionType;

  /**
   * The instance must have non-null details, because the task id is read through them; the action
   * enum is reduced to its integer code here.
   */
  public TaskActionRequest(TaskInstance taskInstance, ActionType actionType) {
    this.taskId = taskInstance.getDetails().getTaskId();
    this.taskInstant = taskInstance.getInstant();
    this.actionType = actionType.getIntegerValue();
  }
}
