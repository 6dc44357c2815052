// Stand-in for the Firebase Realtime Database exception (see FirebaseDatabase): a value that does not convert.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
