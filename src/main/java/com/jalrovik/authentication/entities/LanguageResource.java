/*
 * Language of a system user, with nothing beyond what PersistentResource gives it.
 */
package com.jalrovik.authentication.entities;

public class LanguageResource extends PersistentResource {
}
