/*
 * Computes a complex discrete Fourier transform, or its inverse, into one interleaved output
 * array. The input is first copied in bit-reversed order, then butterflies merge spans of 2, 4 and
 * so on up to n.
 */
package com.pelvedex.fft;

//discrete Fourier transform, iterative radix-2 Cooley-Tukey
public class FFT {

	/**
	 * Transforms the n complex values re[i] + j im[i] (n a power of two) and returns 2n doubles:
	 * the real and imaginary part of bin i at 2i and 2i+1. direct false gives the inverse, divided
	 * by n.
	 */
	public static double[] fft(double[] re, double[] im, boolean direct) {
		int n = re.length;
		// For a power of two n this is log2 n, for example 3 for n = 8.
		int bits = Integer.numberOfTrailingZeros(n);
		double[] out = new double[2 * n];

		// input in bit-reversed order
		for (int i = 0; i < n; i++) {
			// With n = 8, i = 1 reverses to the top bit, and shifting right 29 places gives 4.
			// Java masks a shift of 32 to 0, so the case n = 1 is handled apart.
			int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
			out[2 * j] = re[i];
			out[2 * j + 1] = im[i];
		}

		double sign = direct ? -1 : 1;
		for (int len = 2; len <= n; len <<= 1) {
			int half = len / 2;
			// The sign gives a negative twiddle angle for the forward transform and a positive one
			// for the inverse.
			double ang = sign * 2 * Math.PI / len;
			for (int k = 0; k < half; k++) {
				double wr = Math.cos(ang * k);
				double wi = Math.sin(ang * k);
				for (int s = k; s < n; s += len) {
					int a = 2 * s;
					int b = 2 * (s + half);
					double tr = out[b] * wr - out[b + 1] * wi;
					double ti = out[b] * wi + out[b + 1] * wr;
					out[b] = out[a] - tr;
					out[b + 1] = out[a + 1] - ti;
					out[a] += tr;
					out[a + 1] += ti;
				}
			}
		}

		if (!direct)
			for (int i = 0; i < 2 * n; i++)
				out[i] /= n;
		return out;
	}
}
