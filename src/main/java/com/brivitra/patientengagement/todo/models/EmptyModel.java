/*
 * Declares a model class that holds no fields or methods.
 */
package com.brivitra.patientengagement.todo.models;

public class EmptyModel {
}
