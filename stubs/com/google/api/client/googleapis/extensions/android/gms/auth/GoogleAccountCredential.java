// Stand-in for GoogleAccountCredential (google-api-client-android): not the real library; the Google sign-in service is
// not rebuilt. Requests are signed with "Authorization: Bearer " + a token made from the selected account name, and when
// the system property "gdrive.url" is set (e.g. "http://127.0.0.1:PORT") they are sent to that server instead (scheme,
// host and port replaced, path and query kept). Without the property they go to Google as before.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

public class GoogleAccountCredential implements HttpRequestInitializer
{
	private String accountName;

	private GoogleAccountCredential()
	{
	}

	/** The scopes are not checked: the stand-in's token grants whatever the server stand-in serves. */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes)
	{
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName)
	{
		this.accountName = accountName;
		return this;
	}

	/** The system's account chooser for Google accounts; the chosen name comes back in AccountManager.KEY_ACCOUNT_NAME. */
	public Intent newChooseAccountIntent()
	{
		return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
	}

	/** The request's URL is set after this runs, so signing and redirecting happen when it is executed. */
	public void initialize(HttpRequest request)
	{
		request.setInterceptor(new HttpExecuteInterceptor() {
			public void intercept(HttpRequest req) throws IOException
			{
				if (accountName == null || accountName.length() == 0)
				{
					throw new IOException("no Google account selected");
				}
				String token = "standin-" + Base64.getUrlEncoder().withoutPadding()
						.encodeToString(accountName.getBytes(StandardCharsets.UTF_8));
				req.getHeaders().setAuthorization("Bearer " + token);

				String server = System.getProperty("gdrive.url");
				if (server != null && server.length() > 0)
				{
					GenericUrl to = new GenericUrl(server);
					GenericUrl url = req.getUrl();
					url.setScheme(to.getScheme());
					url.setHost(to.getHost());
					url.setPort(to.getPort());
				}
			}
		});
	}
}
