/*
 * Wraps an SSLSocketFactory so that every SSL socket it creates offers only TLSv1.2, installs that
 * wrapper on HTTPS connections, and follows HTTP redirects in the background to a final URL.
 * applyTls12 builds a TLSv1.2 context, wraps its factory and sets it on the connection.
 * resolveRedirects calls applyTls12 on each hop before connecting and hands the last address
 * reached to a callback.
 */
package com.fenlerel.network;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Turn on TLS 1.2 for Android &lt; 5.0.
 */
public class Tls12SocketFactory extends SSLSocketFactory
{
    /**
     * Passed to setEnabledProtocols, so sockets from this factory offer TLSv1.2 and nothing else.
     */
    private static final String[] tlsProtocols = { "TLSv1.2" };

    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base)
    {
        this.delegate = base;
    }

    /**
     * Sockets that are not SSLSocket come back from the delegate untouched.
     */
    private Socket enableTls12( Socket socket)
    {
        if( socket instanceof SSLSocket )
        {
            ((SSLSocket)socket).setEnabledProtocols( tlsProtocols );
        }

        return socket;
    }

    public interface RedirectCallback
    {
        void onUrlResolved( String url );
    }

    /**
     * Follows redirects on AsyncTask.THREAD_POOL_EXECUTOR and calls callback.onUrlResolved with
     * the result from onPostExecute, which AsyncTask runs on the main thread.
     */
    public static void resolveRedirects( String url, final RedirectCallback callback )
    {
        class MyAsyncTask extends AsyncTask<String, Void, String>
        {
            @Override
            protected String doInBackground( String... params )
            {
                String urlStr = params[0];

                // in case of error, return the last url reached
                String resolvedUrl = urlStr;
                // every address reached so far, to end a redirect cycle
                Set<String> visited = new HashSet<>();

                // Each pass opens one hop with automatic redirects off, so the Location header can
                // be read and checked here. Only 301, 302 and 303 continue; any other status, such
                // as 200, 404 or 307, ends at the current address.
                while (true)
                {
                    try
                    {
                        visited.add( urlStr );
                        URL url = new URL( urlStr );
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        applyTls12( conn );
                        conn.setReadTimeout( 10000 /* milliseconds */ );
                        conn.setConnectTimeout( 15000 /* milliseconds */ );
                        conn.setInstanceFollowRedirects( false );

                        int status = conn.getResponseCode();
                        boolean redirect = false;

                        // normally, 3xx is redirect
                        if( status == HttpURLConnection.HTTP_MOVED_TEMP ||
                            status == HttpURLConnection.HTTP_MOVED_PERM ||
                            status == HttpURLConnection.HTTP_SEE_OTHER )
                            redirect = true;

                        if( !redirect )
                        {
                            // no redirect means we have the final url
                            resolvedUrl = urlStr;
                            break;
                        }

                        String newUrlStr = conn.getHeaderField( "Location" );

                        // A Location leading back to an address already reached, this one or an
                        // earlier one, would loop forever, so the current address is treated as
                        // the final address.
                        if( newUrlStr != null && !visited.contains( new URL( url, newUrlStr ).toString() ) )
                        {
                            // A relative Location resolves against the current URL, so "/next"
                            // keeps the current scheme and host and replaces the path with /next.
                            urlStr = new URL( url, newUrlStr ).toString();
                            continue;
                        }
                        else
                        {
                            resolvedUrl = urlStr;
                            break;
                        }
                    }
                    catch( Throwable e )
                    {
                        // A malformed URL or failed connection ends resolution at the address
                        // being tried.
                        resolvedUrl = urlStr;
                        break;
                    }
                } // while

                return resolvedUrl;
            }

            protected void deliverResult( final String result )
            {
                super.onPostExecute( result );
                callback.onUrlResolved( result );
            }

            @Override
            protected void onPostExecute( String result )
            {
                deliverResult( result );
            }
        }

        MyAsyncTask myAsyncTask = new MyAsyncTask();
        myAsyncTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, url );
    }

    /**
     * Acts only on HTTPS connections on API levels 16 to 20; elsewhere, or when building the
     * TLSv1.2 context throws, the connection keeps its existing socket factory and the error is
     * only logged.
     */
    public static void applyTls12( URLConnection urlc )
    {
        if( urlc instanceof HttpsURLConnection )
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            {
                try
                {
                    SSLContext sc = SSLContext.getInstance( "TLSv1.2" );
                    // Null arguments make SSLContext use the default key managers, trust managers
                    // and random source.
                    sc.init( null, null, null );
                    ((HttpsURLConnection)urlc)
                        .setSSLSocketFactory( new Tls12SocketFactory( sc.getSocketFactory() ) );
                }
                catch( Exception e )
                {
                    Log.e( "", "Error while setting TLS 1.2", e );
                }
            }
        }
    }

    /**
     * Each of the five createSocket overloads delegates to the wrapped factory and passes the
     * result through enableTls12.
     */
    @Override
    public Socket createSocket( String host, int port ) throws IOException
    {
        return enableTls12( delegate.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort)
        throws IOException
    {
        return enableTls12( delegate.createSocket( host, port, localHost, localPort ) );
    }

    @Override
    public Socket createSocket( InetAddress host, int port) throws IOException
    {
        return enableTls12( delegate.createSocket( host, port ) );
    }

    @Override
    public Socket createSocket(
        InetAddress address, int port, InetAddress localAddress, int localPort )
        throws IOException
    {
        return enableTls12( delegate.createSocket( address, port, localAddress, localPort) );
    }

    @Override
    public Socket createSocket(
        Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        return enableTls12( delegate.createSocket( socket, host, port, autoClose ) );
    }

    /**
     * Cipher suite lists come unchanged from the delegate.
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

}
