package com.brivitra.patientengagement.core.component;

/**
 * The base of every component API that is registered with {@link ComponentAPIProvider}.
 */
public interface IComponentAPI {
}
