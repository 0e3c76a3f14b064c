/*
 * Wraps a Spring RestTemplate that sends its requests over OkHttp, with a caller-chosen connect
 * timeout, a fixed read timeout and a UTF-8 string converter placed ahead of the defaults. The
 * OkHttp client is a static field, and each constructor hands the current client to its request
 * factory. exchange looks up RestTemplate's varargs exchange by reflection and passes it to
 * invokeMethod. invokeMethod makes up to three attempts, but it rethrows HTTP status errors at
 * once. After a call that does not throw, pending events are sent unless the URL contains
 * "/logs/".
 */
package ie.velvinor.delphinus.client;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttpClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;


/**
 * DelphinusRestTemplate
 * Wrapper around instantiated RestTemplate to provide some retry behaviour.
 *
 */
public class DelphinusRestTemplate {

	private static final String TAG = DelphinusRestTemplate.class.getSimpleName();
	/**
	 * Milliseconds, so 40000 is a 40-second read timeout.
	 */
	public static final int READ_TIMEOUT = 40000;

	private RestTemplate restTemplate;

	/**
	 * Shared by every instance built after it is set; reassigning it does not affect instances
	 * that already exist.
	 */
	private static OkHttpClient okHttpClient;

	public DelphinusRestTemplate(int connectTimeout) {

		restTemplate = new RestTemplate();
		// okhttp request
		restTemplate.setRequestFactory(new OkHttpClientHttpRequestFactory(okHttpClient));
		// set connection and read timeouts
		((OkHttpClientHttpRequestFactory) restTemplate.getRequestFactory()).setConnectTimeout(connectTimeout);
		((OkHttpClientHttpRequestFactory) restTemplate.getRequestFactory()).setReadTimeout(READ_TIMEOUT);
		// UTF-8 string converter takes precedence over the defaults
		restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));
	}


	public static void initialise() {
		// Replaces the shared client; only instances constructed afterwards pick up the new one.
		okHttpClient = new OkHttpClient();
	}


	public static void trustSelfSignedSSL() {
		// Create a trust manager that does not validate certificate chains
		final TrustManager[] trustAllCerts = new TrustManager[]{
			new X509TrustManager() {
				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}
		};

		// Install the all-trusting trust manager
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			okHttpClient = new OkHttpClient();
			okHttpClient.setSslSocketFactory(sslSocketFactory);
			okHttpClient.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}


	public <T> ResponseEntity<T> exchange(String url, HttpMethod method,
	                                      HttpEntity<?> requestEntity, Class<T> responseType) throws RestClientException {
		ResponseEntity<T> entity = null;
		try {
			// This resolves the overload taking String, HttpMethod, HttpEntity, Class and a
			// trailing Object array of URI variables.
			Method exchangeMethod = RestTemplate.class.getMethod("exchange", String.class,
					HttpMethod.class, HttpEntity.class, Class.class, Object[].class);
			// The retry count starts at 0, the URI variables are an empty array, and the URL must
			// stay first because invokeMethod logs params[0] as the URL.
			entity = invokeMethod(exchangeMethod, 0, url, method, requestEntity, responseType, new Object[0]);
			// Requests to the logs endpoint don't report events, as that would recurse
			if(!url.contains("/logs/")) {
				// Reached only when invokeMethod returns without throwing, which includes the case
				// where it swallowed an error and returned null.
				JalmeRiaEventLogger.sendEvents();
			}

		} catch (NoSuchMethodException e) {
			// The caller then receives a null entity instead of an exception.
			Log.e(TAG, "exchange: NoSuchMethodException", e);
			e.printStackTrace(); // Swallow exception here.
		}

		return entity;
	}


	private <T> ResponseEntity<T> invokeMethod(Method theMethod, int retryCount, Object ... params) {
		ResponseEntity<T> entity = null;
		try {
			// Method.invoke wraps anything RestTemplate throws in InvocationTargetException, so
			// the real failure is usually in getCause.
			entity = (ResponseEntity<T>) theMethod.invoke(restTemplate, params);
			Log.d(TAG, "RestTemplate invocation for url " + params[0] + " SUCCESSFUL");
		} catch (Exception e) {
			Log.e(TAG, "RestTemplate invocation for url " + params[0] + " FAILED. Cause:\n ", e);

			// Other exceptions, such as IllegalAccessException, fall through this test and the
			// method returns null.
			if ((e instanceof RestClientException || e instanceof InvocationTargetException)
					&& retryCount != 3) {
				Exception innerException = (Exception) e.getCause();
				// Both client (4xx) and server (5xx) errors are subclasses of
				// HttpStatusCodeException, so any error status from the server is rethrown without
				// retry; only failures with no status response are retried.
				if (innerException instanceof HttpClientErrorException
						|| innerException instanceof HttpStatusCodeException) {
					throw new RestClientException(innerException.getMessage(), innerException);
				}


				// Trace: attempt one fails and the count becomes 1, so it retries; attempt two
				// fails and the count becomes 2, so it retries; attempt three fails and the count
				// becomes 3, so the exception is thrown.
				retryCount++;
				if (retryCount < 3) {
					Log.d(TAG, "invokeMethod: Retrying. Count: " + retryCount);
					entity = invokeMethod(theMethod, retryCount, params);
				} else {
					// The thrown exception wraps the last caught one, often an
					// InvocationTargetException, as its cause.
					throw new RestClientException(e.getMessage(), e);
				}
			}
		}
		return entity;
	}


	public List<HttpMessageConverter<?>> getMessageConverters() {
		// This is the template's own converter list, so changes made by callers affect later
		// requests on this instance.
		return restTemplate.getMessageConverters();
	}
}
