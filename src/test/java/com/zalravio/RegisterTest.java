/*
 * Drives the registration screen reached from the login screen's register button and checks both
 * the stub server's user map and the local session. The first test feeds forms that local checks
 * must reject, then a name the server refuses. The second registers a fresh name and hands the
 * register result back to the login screen, which must then finish as well.
 */
package com.zalravio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalravio.activity.LoginActivity;
import com.zalravio.activity.RegisterActivity;
import com.zalravio.db.ExamORM;
import com.zalravio.model.Account;
import com.zalravio.util.TripleDES;
import com.zalravio.util.Utils;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registration, opened from the login screen. */
public class RegisterTest extends AppTestCase {

	/**
	 * Set by openRegister so the second test can deliver the register result to this same login
	 * instance.
	 */
	private LoginActivity login;

	private RegisterActivity openRegister() {
		login = open(LoginActivity.class);
		click(login, R.id.login_register);
		// The register screen is built from the intent the login screen actually started, so a
		// wrong target class fails here.
		return open(RegisterActivity.class, started(login, RegisterActivity.class));
	}

	/**
	 * Sets all four fields before every press, so no value from an earlier case can carry into the
	 * next one.
	 */
	private static void fill(Activity a, String name, String pwd, String confirm, String email) {
		((EditText) a.findViewById(R.id.register_username)).setText(name);
		((EditText) a.findViewById(R.id.register_password)).setText(pwd);
		((EditText) a.findViewById(R.id.register_password_confirm)).setText(confirm);
		((EditText) a.findViewById(R.id.register_email)).setText(email);
		click(a, R.id.register_register);
	}

	@Test
	public void badInputToastsWithoutRequestAndServerRefusalKeepsNobody() {
		RegisterActivity reg = openRegister();
		Map<String, String> before = server.users();
		// Each row holds name, password, confirm, email and the resource name of the expected
		// toast. For example, "abc" fails only on username length, "12345" only on password
		// length, and the last row only on its email.
		String[][] cases = {
				{ "", "secret1", "secret1", "a@example.com", "register_input_empty" },
				{ "newname", "secret1", "secret2", "a@example.com", "confirm_password" },
				{ "abc", "secret1", "secret1", "a@example.com", "username_length_error" },
				{ "newname", "12345", "12345", "a@example.com", "password_length_error" },
				{ "newname", "secret1", "secret1", "a@example", "email_error" } };
		for (String[] c : cases) {
			fill(reg, c[0], c[1], c[2], c[3]);
			// The string is looked up by resource name so the table can hold plain strings, and
			// that name also serves as the assertion message.
			int id = reg.getResources().getIdentifier(c[4], "string", reg.getPackageName());
			assertEquals(c[4], reg.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// Local validation must stop all five cases before any request is sent, so the server's
		// users are unchanged.
		assertEquals(before, server.users());

		// "student" already exists on the stub server, so this form passes the local checks and
		// the refusal arrives later, hence the wait.
		fill(reg, "student", "secret1", "secret1", "s@example.com");
		waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		assertNull(Utils.getAccountName());
		// The existing account keeps its password, so the refused registration did not overwrite
		// it.
		assertEquals("123456", server.users().get("student"));
	}

	@Test
	public void goodInputCreatesTheUserAndLogsIn() {
		RegisterActivity reg = openRegister();
		fill(reg, "newstudent", "secret1", "secret1", "new@example.com");
		waitFor(reg::isFinishing);
		assertEquals("secret1", server.users().get("newstudent"));
		assertEquals("newstudent", Utils.getAccountName());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// The local account may be stored after the screen finishes, so it is polled rather than
		// read at once.
		waitFor(() -> ExamORM.getInstance(reg).queryLastUser() != null);
		Account stored = ExamORM.getInstance(reg).queryLastUser();
		assertEquals("newstudent", stored.userName);
		// The password is stored encrypted, and decrypting it must give back the typed one.
		assertEquals("secret1", TripleDES.keyDecrypt(stored.password));

		// Passes the register screen's own result intent to the login screen, as the framework
		// would when the register screen closes.
		shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK,
				shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
	}
}
