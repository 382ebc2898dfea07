/*
 * Downloads a list of image URLs one at a time into the shared ImageCache, retrying failed
 * downloads and reporting the URLs that never succeed. The constructor turns each URL from the
 * bundle's list entity into a Job in a FIFO queue; execute() runs download(), which polls jobs and
 * hands each to getImage() for a single request. A failed job goes back to the tail of the queue
 * with its counter raised, so its retry comes after the other pending jobs. After every second
 * successful image, a broadcast naming the last cached URL is sent through the context given by
 * setContext(), if one was set. cancel() only sets a flag that the loop and getImage() read, and
 * the final result carries either "is ok" or an exception built from every failed URL.
 */
package com.dalmevio.maller.executeobjects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dalmevio.async.asyncresults.AsyncBaseResult;
import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.managers.ImageCache;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.UrlParamsHolder;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class HttpGetImageListObject implements IExecuteObject<AsyncHttpGetResult> {

    private static final String TAG = HttpGetImageListObject.class.getSimpleName();

    /**
     * Each failure with counter 0, 1 or 2 requeues the job, and a failure at counter 3 reports it,
     * so a URL gets up to four requests in all.
     */
    private static final int MAX_DOWNLOAD_TRY = 3;

    /**
     * Successful downloads per broadcast; the count resets after each broadcast, so with 5
     * successes broadcasts go out after the 2nd and 4th and the 5th is never announced.
     */
    private static final int MAX_GROUP_COUNT = 2;

    private Context context;

    /**
     * Pending jobs in arrival order; retries are appended to the tail.
     */
    private LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();

    private List<String> failReport = new ArrayList<>();

    /**
     * AtomicBoolean makes a cancel() call from another thread visible to the loop in download()
     * and to the checks in getImage().
     */
    private AtomicBoolean doCancel = new AtomicBoolean(false);

    /**
     * Successes since the last broadcast; only download() reads or writes it.
     */
    private int groupCount = 0;

    public HttpGetImageListObject(Bundle extras) {
        BaseUrlParamsListEntity imageJournalsList = extras.getParcelable(KEY_OBJECT);
        // A missing entity fails construction instead of giving an empty download; duplicate URLs
        // in the list become separate jobs and are fetched separately.
        if (imageJournalsList == null) {
            throw new IllegalArgumentException(ERR_EMPTY_OBJECT);
        }
        for (UrlParamsHolder urlParamsHolder : imageJournalsList.getUrls()) {
            Job job = new Job(urlParamsHolder.getUrl());
            queue.add(job);
        }
    }

    private AsyncHttpGetResult download() {
        ImageCache imageCache = ImageCache.getInstance();
        // Ends only when the queue is empty; each job leaves either through a success or by
        // reaching MAX_DOWNLOAD_TRY or a cancel and landing in failReport.
        while(true) {
            final Job job = queue.poll();
            if (job == null) {
                break;
            }
            if (doCancel.get()) {
                failReport.add(job.url);
                continue;
            }
            Logger.v(TAG, "download: " + job.url + ", counter: " + job.counter);
            final AsynkResultJob result = getImage(job);
            if (result.getException() != null) {
                if (job.isFail()) {
                    failReport.add(job.url);
                } else {
                    job.counter++;
                    queue.add(job);
                }
            } else {
                groupCount++;
                Bitmap src = result.getResult();
                // The cache key is the URL carried in the result's request uid, which getImage()
                // sets to this same job.
                imageCache.putImage(result.getRequestUid().url, src);
                if (groupCount == MAX_GROUP_COUNT) {
                    groupCount = 0;
                    Intent intent = new Intent();
                    intent.setAction(Constants.IMAGE_LOADED_OPERATION_MAIN);
                    // The extra holds only the URL of the image that completed the pair, not both
                    // URLs.
                    intent.putExtra("mainActivityJournalsBroadcast", result.getRequestUid().url);
                    // Without setContext() images are still cached, but no broadcast is sent.
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                }
            }
        }

        // An empty queue at the start skips the loop and yields "is ok".
        AsyncHttpGetResult result = new AsyncHttpGetResult();

        if (!failReport.isEmpty()) {
            result.setException(new ExceptionHttpGetImageList(failReport));
            Logger.e(TAG, "--------- failed urls ---------");
            for (String failed : failReport) {
                Logger.e(TAG, failed);
            }
        } else {
            result.setResult("is ok");
        }
        return result;
    }

    @Override
    public void setContext(Context appContext) {
        this.context = appContext;
    }

    /**
     * Makes one GET through the shared thread-safe client; the result's exception is set on a
     * non-200 status, a cancel, an image that is missing or cannot be decoded, or any thrown
     * exception, and download() treats any exception as a failure to retry.
     */
    private AsynkResultJob getImage(Job job) {
        AsynkResultJob result = new AsynkResultJob();
        result.setRequestUid(job); // чтобы указать url запрашиваемого изображения

        HttpEntity httpEntity = null;
        InputStream is = null;
        try {
            HttpGet httpGet = new HttpGet(job.url);
            HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(httpGet);
            httpEntity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != status) {
                Logger.e(TAG, "HttpStatus.SC_OK != " + HttpStatus.SC_OK);
                result.setException(new HttpException("StatusCode: " + status));
                return result;
            }

            // Cancellation is also checked at these points; it turns the current job into a
            // failure, and download() then reports it and every pending job without a request.
            if (doCancel.get()) {
                Logger.e(TAG, "doCancel");
                result.setException(new Exception("request canceled"));
                return result;
            }

            is = httpEntity.getContent();

            if (is != null) {
                if (doCancel.get()) {
                    Logger.e(TAG, "doCancel");
                    result.setException(new Exception("request canceled"));
                    return result;
                }
                // decodeStream returns null for a body that is not an image.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                result.setResult(bitmap);
            }
            // No image counts as a failure, so the job is retried and then reported.
            if (result.getResult() == null) {
                result.setException(new Exception("no image: " + job.url));
            }
        } catch (UnknownHostException e) {
            // An unresolved host is turned into a fixed message, while every other exception is
            // logged and stored as it is; both count as a failed attempt.
            result.setException(new Exception("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435."));
        } catch (Exception e) {
            Logger.e(TAG, e);
            result.setException(e);
        } finally {
            // The entity is consumed so the shared client can release the connection, and the
            // stream is closed; errors here are only logged and leave the result unchanged.
            try {
                if (httpEntity != null) {
                    httpEntity.consumeContent();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
        }
        return result;
    }

    @Override
    public AsyncHttpGetResult execute() {
        return download();
    }

    @Override
    public void release() {}

    @Override
    public void cancel() {
        // Does not interrupt a request in progress; once it is set, the loop moves every job still
        // queued straight into failReport.
        doCancel.set(true);
    }

    /**
     * Typed with a Bitmap result, the Job as request uid and an Exception, so download() can
     * recover the URL from the result.
     */
    private class AsynkResultJob extends AsyncBaseResult<Bitmap, Job, Exception> {
        public AsynkResultJob() {}
    }

    private class Job {
        protected String url;
        protected int counter = 0;

        public Job(String url) {
            this.url = url;
        }

        public boolean isFail() {
            return counter >= MAX_DOWNLOAD_TRY;
        }
    }

}
