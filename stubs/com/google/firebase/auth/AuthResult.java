// Stand-in for the Firebase Auth SDK interface AuthResult (no server here).
package com.google.firebase.auth;

public interface AuthResult {
}
