package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.auth.AuthTokenGenerator;
import com.teltatec.did.sdk.client.service.NotFoundException;
import com.teltatec.did.sdk.exception.ApiException;
import com.teltatec.did.sdk.exception.NetworkException;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.ApiCollectionResponse;
import com.teltatec.did.sdk.types.ApiErrorResponse;
import com.teltatec.did.sdk.types.Link;
import com.teltatec.did.sdk.types.TopLevelErrorCode;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Turns Retrofit calls into return values or SDK exceptions: 404 maps to NotFoundException (or
 * empty), other failures to ApiException with a parsed error body, and I/O errors to
 * NetworkException.
 */
public class ServiceApiUtils {
	private static final Logger logger = LoggerFactory.getLogger(ServiceApiUtils.class);
	private static final JsonAdapter<ApiErrorResponse> API_ERROR_RESPONSE_JSON_ADAPTER =
			JsonUtil.simple().adapter(ApiErrorResponse.class);
	private static final int HTTP_NOT_FOUND = 404;
	/**
	 * Maximum length of a quoted unparseable error body, including the trailing ellipsis.
	 */
	private static final int MAX_LENGTH = 32;

	public Retrofit createRetrofit(String pingApiBaseUrl) {
		return createRetrofit(pingApiBaseUrl, null);
	}

	public Retrofit createRetrofit(String pingApiBaseUrl, AuthTokenGenerator authTokenGenerator) {
		final OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
		if (authTokenGenerator != null) {
			// Runs on every request, including retries through the chain, so generate() is called
			// once per outgoing request.
			okBuilder.addInterceptor(chain -> {
				Request request = chain.request().newBuilder()
						.addHeader("Authorization", "Bearer " + authTokenGenerator.generate())
						.build();
				return chain.proceed(request);
			});
		}

		// Converter Factory must be added in order
		return new Retrofit.Builder()
				.baseUrl(pingApiBaseUrl)
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(MoshiConverterFactory.create(JsonUtil.simple().moshi()))
				.client(okBuilder.build())
				.build();
	}

	/**
	 * Send a request to an API endpoint that should always return a response if it succeeds
	 *
	 * @param call                 the request to send (already configured with endpoint and parameters)
	 * @param errorMessageSupplier supplies an error message to be reported on any exception
	 * @param <T>                  the type of object to deserialize the response to
	 * @return a response of the requested type
	 *
	 * @throws ApiException if the server reached the call but did not complete it successfully
	 * @throws NetworkException if the server could not be reached for some reason
	 * @throws NotFoundException if the server completed the call but this entity does not exist on the server
	 */
	public <T> T sendRequest(Call<T> call, Supplier<String> errorMessageSupplier) {
		try {
			final Response<T> response = call.execute();
			// The supplier is only invoked on failure, so building the message costs nothing on
			// success.
			return processResponse(response, errorMessageSupplier);
		} catch (IOException e) {
			// Covers connection and read failures from execute(); a body that fails to deserialize
			// also arrives here as an IOException.
			throw new NetworkException(errorMessageSupplier.get(), e);
		}
	}

	/**
	 * Send a request to an API endpoint that may or may not return a response if it succeeds
	 *
	 * @param call                 the request to send (already configured with endpoint and parameters)
	 * @param errorMessageSupplier supplies an error message to be reported on any exception
	 * @param <T>                  the type of object to deserialize the response to
	 * @return <code>Optional.of(response)</code> if present, or <code>Optional.empty()</code> if the server
	 * does not return a response
	 *
	 * @throws ApiException if the server reached the call but did not complete it successfully
	 * @throws NetworkException if the server could not be reached for some reason
	 */
	public <T> Optional<T> sendRequestWithOptionalResponse(Call<T> call,
	                                                       Supplier<String> errorMessageSupplier) {
		try {
			final Response<T> response = call.execute();
			return processOptionalResponse(response, errorMessageSupplier);
		} catch (IOException e) {
			throw new NetworkException(errorMessageSupplier.get(), e);
		}
	}

	/**
	 * Process the response to a request
	 *
	 * @param response       the Retrofit response that came from the server
	 * @param errorMessage   an error message to be reported on any exception
	 * @param <T>            the type of object to deserialize the response to
	 * @return a response of the requested type
	 *
	 * @throws ApiException if the server reached the call but did not complete it successfully
	 * @throws NotFoundException if the server completed the call but this entity does not exist on the server
	 */
	private <T> T processResponse(Response<T> response, Supplier<String> errorMessage) {
		if (response.isSuccessful()) {
			// May be null when a successful response has no body, such as a 204; callers that
			// ignore the result tolerate this.
			return response.body();
		} else if (response.code() == HTTP_NOT_FOUND) {
			// Checked before parsing the error body, so a 404 never yields an ApiException even if
			// the server sent error details.
			throw new NotFoundException(errorMessage.get());
		}
		ApiErrorResponse errorResponse = getApiErrorResponse(response);
		throw new ApiException(errorMessage.get(), errorResponse);
	}

	/**
	 * Process the (optional) response to a request
	 *
	 * @param response       the Retrofit response that came from the server
	 * @param errorMessage   an error message to be reported on any exception
	 * @param <T>            the type of object to deserialize the response to
	 * @return <code>Optional.of(response)</code> if present, or <code>Optional.empty()</code> if the server
	 * does not return a response
	 *
	 * @throws ApiException if the server reached the call but did not complete it successfully
	 */
	private <T> Optional<T> processOptionalResponse(Response<T> response, Supplier<String> errorMessage) {
		if (response.isSuccessful()) {
			// ofNullable maps an empty successful body to Optional.empty(), the same result as a
			// 404.
			return Optional.ofNullable(response.body());
		} else if (response.code() == HTTP_NOT_FOUND) {
			return Optional.empty();
		}
		ApiErrorResponse errorResponse = getApiErrorResponse(response);
		throw new ApiException(errorMessage.get(), errorResponse);
	}

	// Only valid for failed responses
	private <T> ApiErrorResponse getApiErrorResponse(Response<T> response) {
		if (response.isSuccessful()) {
			throw new IllegalArgumentException("Error body requested for successful response");
		}
		final ResponseBody errorBody = response.errorBody();
		final String errorBodyString;
		try {
			// requireNonNull throws NullPointerException, which this catch does not handle, if
			// Retrofit gives no error body.
			errorBodyString = Objects.requireNonNull(errorBody).string();
		} catch (IOException e) {
			logger.info("Server returned unexpected response", e);
			return new ApiErrorResponse(TopLevelErrorCode.UNEXPECTED_ERROR,
					String.format("Status code was %d but server did not return a response", response.code()));
		}

		// An empty body is treated like an unreadable one instead of being passed to the JSON
		// adapter.
		if (errorBodyString.isEmpty()) {
			return new ApiErrorResponse(TopLevelErrorCode.UNEXPECTED_ERROR,
					String.format("Status code was %d but server did not return a response", response.code()));
		}

		// Deserialize the response body
		try {
			// Moshi may return null for a body of the literal "null", which is then passed to
			// ApiException as is.
			return API_ERROR_RESPONSE_JSON_ADAPTER.fromJson(errorBodyString);
		} catch (IOException e) {
			logger.info("Could not convert server response to JSON", e);
			return new ApiErrorResponse(TopLevelErrorCode.UNEXPECTED_ERROR,
					String.format("Status code was %d but server did not return a valid error message: '%s'",
							response.code(), abbreviate(errorBodyString)));
		}
	}

	private String abbreviate(String input) {
		if (input.length() <= MAX_LENGTH) {
			return input;
		}
		// Keeps MAX_LENGTH - 1 characters plus one ellipsis so the result is exactly MAX_LENGTH
		// long; for example, a 100-character body becomes 31 characters followed by '…'.
		return input.substring(0, MAX_LENGTH - 1) + '…';
	}

	/**
	 * Return a stream of the collection items returned by this call, handling paging
	 *
	 * @param initialCall the call to the first page
	 * @param nextCall    a function taking as input the URL for a next page returning a call for
	 *                    that page
	 * @param errorMessage an error message to be reported on any exception
	 * @param <T>         the type of item in the collection
	 * @return a stream of deserialized items as returned by the calls, assuming that all calls are
	 * successful
	 *
	 * @throws ApiException if a paged call reached the server but did not complete successfully
	 * @throws NetworkException if a paged call could not reach the server
	 */
	public <T> Stream<T> getResultStream(Call<ApiCollectionResponse<T>> initialCall,
	                                     Function<String, Call<ApiCollectionResponse<T>>> nextCall,
	                                     String errorMessage) {
		// Every page after the first names its URL in the error message so a failure mid-stream
		// can be traced to the page.
		return getResultStream(() -> sendRequest(initialCall, () -> errorMessage),
				url -> sendRequest(nextCall.apply(url), () -> errorMessage + " from " + url));
	}

	/**
	 * Return a stream of the collection items returned by this call, handling paging
	 *
	 * @param initialBatch  supplies the initial batch of items
	 * @param nextBatch     a function that, given a URL, returns the batch at that URL
	 * @param <T>           the type of item in the collection
	 * @return a stream of deserialized items as returned by the calls
	 */
	public <T> Stream<T> getResultStream(Supplier<ApiCollectionResponse<T>> initialBatch,
	                                     Function<String, ApiCollectionResponse<T>> nextBatch) {
		final Spliterator<T> spliterator = getSpliterator(initialBatch, nextBatch);
		// Sequential only, since pages must be fetched in order by following "next" links.
		return StreamSupport.stream(spliterator, false);
	}

	/**
	 * Return a spliterator of the collection items returned by this call, handling paging
	 *
	 * @param initialBatch  supplies the initial batch of items
	 * @param nextBatch     a function that, given a URL, returns the batch at that URL
	 * @param <T>           the type of item in the collection
	 * @return a spliterator of deserialized items as returned by the calls
	 */
	public <T> Spliterator<T> getSpliterator(Supplier<ApiCollectionResponse<T>> initialBatch,
	                                         Function<String, ApiCollectionResponse<T>> nextBatch) {
		// The size is unknown up front, so Long.MAX_VALUE marks it as unbounded; the
		// characteristics claim non-null, distinct items, which relies on the server's pages
		// holding no duplicates or nulls.
		return new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE,
				Spliterator.NONNULL | Spliterator.IMMUTABLE | Spliterator.ORDERED | Spliterator.DISTINCT) {
			// Field initializers run at construction, so the first page is requested when the
			// spliterator is created, not on the first tryAdvance.
			final ApiCollectionResponse<T> initialResponse = initialBatch.get();
			Iterator<T> itr = initialResponse.getEmbedded().getItems().iterator();
			Link nextLink = initialResponse.getLinks().get("next");

			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				if (!itr.hasNext()) {
					if (nextLink == null) {
						// We have completely exhausted the result set
						return false;
					}

					// Fetch the next batch from this URL
					final ApiCollectionResponse<T> nextResponse = nextBatch.apply(nextLink.getHref());

					// Set to next batch of result iterator
					itr = nextResponse.getEmbedded().getItems().iterator();
					// If this new batch is empty, return false to indicate that this is the conclusion
					// of iteration
					if (!itr.hasNext()) {
						// An empty page ends iteration even if it carries a "next" link, which
						// guards against endlessly following links to empty pages.
						return false;
					}
					// Updated only after the new page is known to be non-empty; a null link means
					// this is the last page.
					nextLink = nextResponse.getLinks().get("next");  // May be null
				}
				// We are guaranteed to have an item at this point
				action.accept(itr.next());
				return true;
			}
		};
	}
}
