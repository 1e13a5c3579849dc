// Stand-in for Firebase Auth (a sign-in service that cannot run here): accounts kept in memory
// for the process; answers come later on the main thread. Nothing is sent by e-mail.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Only an @ is checked, a looser test than Firebase Auth's address check.
        if (!email.contains("@")) return fail("The email address is badly formatted.");
        if (password.length() < 6) return fail("The password must be 6 characters long or more.");
        if (users.containsKey(email)) return fail("The email address is already in use by another account.");
        passwords.put(email, password);
        return signIn(create(email));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email) || !password.equals(passwords.get(email))) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signIn(users.get(email));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.accountForIdToken(credential.idToken);
        if (account == null) return fail("The supplied auth credential is malformed or has expired.");
        FirebaseUser user = users.get(account.getEmail());
        return signIn(user != null ? user : create(account.getEmail()));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) return fail("There is no user record corresponding to this identifier.");
        return answer(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private FirebaseUser create(String email) {
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        FirebaseUser user = new FirebaseUser(uid.toString(), email);
        users.put(email, user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return answer(new AuthResult(user));
    }

    private <T> Task<T> answer(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        main.post(() -> source.setResult(result));
        return source.getTask();
    }

    private <T> Task<T> fail(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // Fails with a plain Exception, not one of Firebase Auth's FirebaseAuthException
        // subclasses, so type checks on the error find none.
        main.post(() -> source.setException(new Exception(message)));
        return source.getTask();
    }
}
