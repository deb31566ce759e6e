/*
 * Fetches the body of a caller-supplied HTTP(S) URL only when the host passes an optional
 * allowlist and every address it resolves to passes a public-address test. The main fetch method
 * runs in a fixed order: it checks the URL's characters and shape, resolves the host once, tests
 * every resolved address, then builds a fresh HTTP client whose DNS resolver can only return those
 * tested addresses. The body is read under a size cap and a total deadline measured from the start
 * of the call. Every failure surfaces as FetchException, tagged BLOCKED for rejected input or
 * addresses and UPSTREAM for DNS, transport, status, size or deadline failures.
 */
package com.selmevia.insight.web.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;

public class PublicUrlFetcher {
    /**
     * The 25 MiB cap is applied twice: to the declared Content-Length and to the running count of
     * bytes read.
     */
    private static final int MAX_BYTES = 25 * 1024 * 1024;
    private static final long TOTAL_DEADLINE_MILLIS = 15000L;

    public enum Kind { BLOCKED, UPSTREAM }
    /**
     * Carries the failure kind and the normalized host (or "<invalid>" if the URL never parsed) so
     * callers can tell rejected input apart from upstream trouble.
     */
    public static final class FetchException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Kind kind;
        private final String host;
        private FetchException(Kind kind, String host, String reason, Throwable cause) {
            super(reason, cause);
            this.kind = kind;
            this.host = host;
        }
        public Kind getKind() { return kind; }
        public String getHost() { return host; }
    }

    /**
     * Uses the system resolver, isPublicAddress and the 15 s deadline; the package-private
     * overloads let these be swapped.
     */
    public byte[] fetch(String url, String allowedHosts) throws FetchException {
        return fetch(url, allowedHosts, InetAddress::getAllByName, PublicUrlFetcher::isPublicAddress);
    }

    byte[] fetch(String url, String allowedHosts, DnsResolver resolver, Predicate<InetAddress> publicAddress) throws FetchException {
        return fetch(url, allowedHosts, resolver, publicAddress, TOTAL_DEADLINE_MILLIS);
    }

    byte[] fetch(String url, String allowedHosts, DnsResolver resolver, Predicate<InetAddress> publicAddress,
            long deadlineMillis) throws FetchException {
        long started = System.nanoTime();
        // Stays as a placeholder until the URI parses, so early rejections still carry a host
        // value.
        String host = "<invalid>";
        URI uri;
        try {
            if (url == null || url.isEmpty()) throw blocked(host, "missing URI");
            for (int i = 0; i < url.length(); i++) {
                char c = url.charAt(i);
                // Rejects control characters, DEL and backslash before parsing.
                if (c <= 0x1F || c == 0x7F || c == '\\') throw blocked(host, "unsafe URI characters");
            }
            uri = new URI(url);
            if (!uri.isAbsolute() || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                throw blocked(host, "absolute HTTP(S) URI required");
            }
            host = normalizeHost(uri.getHost());
            if (uri.getRawUserInfo() != null) throw blocked(host, "userinfo is forbidden");
            // getPort() is -1 when no port is given, and also when the authority ends in a bare
            // ":", so that case is rejected explicitly; port 0 and values above 65535 are rejected
            // too.
            if (uri.getPort() == 0 || uri.getPort() > 65535 || uri.getRawAuthority().endsWith(":")) throw blocked(host, "invalid port");
            if (host.indexOf('%') >= 0) throw blocked(host, "IPv6 zone id is forbidden");
            // A null or blank list means no allowlist; otherwise entries are split on commas,
            // trimmed and normalized, so " Api.Host. " matches host "api.host".
            if (allowedHosts != null && !allowedHosts.trim().isEmpty()) {
                boolean found = false;
                for (String allowedHost : allowedHosts.split(",")) {
                    if (host.equals(normalizeHost(allowedHost.trim()))) {
                        found = true;
                    }
                }
                if (!found) throw blocked(host, "host is not allowed");
            }
        } catch (URISyntaxException e) {
            throw new FetchException(Kind.BLOCKED, host, "invalid URI", e);
        }

        final java.net.InetAddress[] addresses;
        try {
            java.net.InetAddress[] resolved = resolver.resolve(host);
            // An empty or null result is turned into UnknownHostException so it is reported as an
            // UPSTREAM DNS failure.
            if (resolved == null || resolved.length == 0) throw new UnknownHostException(host);
            addresses = resolved.clone();
        } catch (IOException e) {
            throw new FetchException(Kind.UPSTREAM, host, "DNS resolution failed", e);
        }
        // A single non-public address blocks the whole request, even if the other addresses are
        // public.
        for (java.net.InetAddress address : addresses) {
            if (!publicAddress.test(address)) throw blocked(host, "non-public address");
        }

        // Pin the connection to the addresses validated above so a second DNS lookup cannot redirect it.
        final String validatedHost = host;
        // Any host other than the validated one fails; the error surfaces as an UPSTREAM transport
        // failure through the outer catch.
        final DnsResolver pinnedResolver = requestedHost -> {
            if (!validatedHost.equals(normalizeHost(requestedHost))) {
                throw new UnknownHostException("unvalidated host");
            }
            return addresses.clone();
        };
        // Connect and pool-lease waits are capped at 5 s and each socket read at 10 s. Redirects
        // are off, so a 3xx reply fails the status check below instead of leading to another host.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(5000)
            .setConnectionRequestTimeout(5000)
            .setSocketTimeout(10000)
            .setRedirectsEnabled(false)
            .setAuthenticationEnabled(false)
            .setNormalizeUri(false)
            .build();
        // A new client is built per call and closed together with the response by
        // try-with-resources.
        try (CloseableHttpClient client = HttpClients.custom()
            .setDnsResolver(pinnedResolver)
            .setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE))
            .setDefaultRequestConfig(requestConfig)
            .disableRedirectHandling()
            .disableAutomaticRetries()
            .disableCookieManagement()
            .disableAuthCaching()
            .build(); CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) throw new FetchException(Kind.UPSTREAM, host, "upstream HTTP status " + status, null);
            // Checked once the headers arrive, so a slow response fails before any body is read.
            checkDeadline(started, deadlineMillis, host);
            HttpEntity entity = response.getEntity();
            if (entity == null) return new byte[0];
            // An unknown length (-1) passes here and is caught by the streaming check instead.
            if (entity.getContentLength() > MAX_BYTES) throw new FetchException(Kind.UPSTREAM, host, "declared body exceeds size limit", null);
            InputStream input = entity.getContent();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while (true) {
                // The deadline is only checked between reads, so a single blocked read is bounded
                // by the socket timeout rather than by the deadline.
                checkDeadline(started, deadlineMillis, host);
                read = input.read(buffer);
                checkDeadline(started, deadlineMillis, host);
                if (read == -1) break;
                // Comparing against the remaining room avoids overflow in output.size() + read.
                if (read > MAX_BYTES - output.size()) {
                    throw new FetchException(Kind.UPSTREAM, host, "decoded body exceeds size limit", null);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            throw new FetchException(Kind.UPSTREAM, host, "upstream transport failed", e);
        }
    }

    /**
     * Returns false for null, any-local, loopback, link-local, site-local and multicast addresses,
     * then applies byte-prefix checks. A 16-byte address that embeds an IPv4 address in its last
     * four bytes is re-checked as that IPv4 address. Any other non-IPv4 address that gets past the
     * prefix checks counts as public.
     */
    static boolean isPublicAddress(java.net.InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
            || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length == 16) {
            // Masking with 0xFE rejects a first byte of either 0xFC or 0xFD.
            if ((bytes[0] & 0xFE) == 0xFC) return false;
            if ((bytes[0] & 0xFF) == 0x20 && (bytes[1] & 0xFF) == 0x02) return false;
            if ((bytes[0] & 0xFF) == 0x20 && bytes[1] == 0x01 && (
                (bytes[2] == 0x00 && bytes[3] == 0x00)
                || (bytes[2] == 0x0D && bytes[3] == (byte) 0xB8))) return false;
            // With bytes 4–11 all zero, only the trailing four bytes decide; a non-zero middle is
            // rejected outright.
            if (bytes[0] == 0x00 && bytes[1] == 0x64 && bytes[2] == (byte) 0xFF && bytes[3] == (byte) 0x9B) {
                boolean zero = true;
                for (int i = 4; i < 12; i++) if (bytes[i] != 0) zero = false;
                if (!zero) return false;
                try {
                    return isPublicAddress(java.net.InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16)));
                } catch (UnknownHostException ignored) {
                    return false;
                }
            }
            boolean mappedOrCompatible = true;
            for (int i = 0; i < 8; i++) if (bytes[i] != 0) mappedOrCompatible = false;
            if (mappedOrCompatible && ((bytes[8] == (byte) 0xFF && bytes[9] == (byte) 0xFF)
                || (bytes[8] == 0 && bytes[9] == 0 && ((bytes[10] == 0 && bytes[11] == 0) || (bytes[10] == (byte) 0xFF && bytes[11] == (byte) 0xFF))))) {
                try {
                    return isPublicAddress(java.net.InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16)));
                } catch (UnknownHostException ignored) {
                    return false;
                }
            }
        }
        if (bytes.length != 4) {
            return true;
        }
        int first = bytes[0] & 255;
        int second = bytes[1] & 255;
        int third = bytes[2] & 255;
        return first != 0 && first < 240
            && (first != 100 || (second & 192) != 64)
            && (first != 192 || second != 0 || (third != 0 && third != 2))
            && (first != 198 || (second != 18 && second != 19))
            && (first != 198 || second != 51 || third != 100)
            && (first != 203 || second != 0 || third != 113);
    }

    private static void checkDeadline(long startedNanos, long deadlineMillis, String host) throws FetchException {
        // The deadline is converted to nanoseconds, so the default of 15000 ms becomes
        // 15,000,000,000 ns of elapsed nanoTime.
        if (System.nanoTime() - startedNanos > deadlineMillis * 1_000_000L) throw new FetchException(Kind.UPSTREAM, host, "total request deadline exceeded", null);
    }
    /**
     * Lowercases with the root locale, strips one pair of IPv6 brackets and one trailing dot, so
     * "[::1]" becomes "::1" and "Host.Example." becomes "host.example".
     */
    private static String normalizeHost(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[") && normalized.endsWith("]")) normalized = normalized.substring(1, normalized.length() - 1);
        return normalized.endsWith(".") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }
    private static FetchException blocked(String host, String reason) { return new FetchException(Kind.BLOCKED, host, reason, null); }
}
