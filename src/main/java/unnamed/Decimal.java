package unnamed;

/**
 * Class to do rudimentary handling of Decimal floating point numbers:
 * a long mantissa scaled by a power of ten held in a long exponent.
 */

public final class Decimal {
	/**
	 * Sentinel for undefined results such as division by zero. Only toString recognises it;
	 * arithmetic on it proceeds as on any other number.
	 */
	private static final Decimal NAN = new Decimal(Long.MAX_VALUE, Long.MAX_VALUE);
	private static Decimal SQRT3 = new Decimal(1732050807568877294L, -18);
	public static final Decimal PI = new Decimal(3141592653589793238L, -18);
	private static Decimal ZERO = new Decimal();
	public static final Decimal ONE = new Decimal(1);
	/**
	 * PI_OVER_6 is PI/6 and PI_OVER_12 is PI/12.
	 */
	private static Decimal HALF_PI = PI.divideByLong(2); 
	private static Decimal PI_OVER_6 = HALF_PI.divideByLong(3);
	private static Decimal PI_OVER_12 = PI_OVER_6.divideByLong(2);
        public static final Decimal TWO_PI = PI.multiplyByLong(2); 
	static {
		// the product is discarded
		PI.multiplyByLong(4);
	}
	private static Decimal LN2 = new Decimal(-6931471805599453094L, -19);

	private long mantissa;
	private long exponent;
	/**
	 * Long.MAX_VALUE / 100; a mantissa below it can gain a digit during exponent alignment without
	 * overflow.
	 */
	private long precisionLimit = 92233720368547758L;
	
	public Decimal() {
		mantissa = 0;
		exponent = 0;
	}

	public Decimal(long mantissa) {
		this.mantissa = mantissa;
		exponent = 0;
	}

	public Decimal(long mantissa, long exponent) {
		this.mantissa = mantissa;
		// Zero always gets exponent 0, whatever exponent is passed.
		if (this.mantissa == 0) { this.exponent = 0; }
		else this.exponent = exponent;
	}

	private Decimal(Decimal other) {
		mantissa = other.mantissa;
		if (mantissa == 0) { exponent = 0; }
		else exponent = other.exponent;
	}
	
	// truncates to an integer
	public final long toLong() {
		long exponent = this.exponent;
		long mantissa = this.mantissa;
		// Each step moves one power of ten into the mantissa. Division truncates toward zero, e.g.
		// (-15, -1) gives -1, and a large positive exponent overflows without notice.
		while (exponent != 0) {
			if (exponent < 0) {
				mantissa/=10;
				exponent++;
			} else {
				mantissa*=10;
				exponent--;
			}
		}
		return mantissa;
	}

	public final String toString() {
		boolean nan = mantissa == NAN.mantissa && exponent == NAN.exponent;
		if (nan) return "NaN";
		
		// normalize changes this object, e.g. (12340, -3) becomes (1234, -2) and prints 12.34.
		normalize();
		
		Long l = new Long(mantissa);
		String s = l.toString();
		int len = s.length();
		
		// handle sign
		boolean neg = false;
		if (mantissa < 0) {
			neg = true;
			s = s.substring(1,len);
			len = s.length();
		}
		
		
		StringBuffer buf = new StringBuffer();
		
		if (exponent < 0) {
			// add decimal separator
			// pad with leading zeros if there are fewer digits than decimals
			int exp = (int)Math.abs(exponent);
			// e.g. (5, -3) has one digit and three decimals, so two zeros and then "0." are
			// inserted, giving 0.005.
			if (exp >= len) { 
				buf.append(s);
				for (int i = 0 ; i < exp - len; i++) {
					buf.insert(0,"0");
				}
				buf.insert(0,"0.");
			} else {
				buf.append(s.substring(0,len - exp));
				buf.append(".");
				buf.append(s.substring(len - exp));
			}
		} else {
			// up to 6 digits are printed in full, larger numbers in exponent notation
			if (len + exponent > 6) {
				// exponent print
				buf.append(s.charAt(0));
				if (s.length() > 1) {
					buf.append("."); buf.append(s.substring(1));
				} else {
					buf.append(".0");
				}
				// e.g. (1234567, 0) prints 1.234567E6 and (5, 6) prints 5.0E6.
				buf.append("E" + ((len - 1) + exponent));
			} else {
				buf.append(s);
				for (int i = 0; i < exponent; i++) {
					buf.append("0");
				}
			}
		}
		
		s = buf.toString();
		if (neg) { s = "-" + s; }
		return s;
	}

	public final Decimal add(Decimal other) {
		// align exponents, then add mantissas
		
		// this is exact
		if (other.equalsValue(ZERO)) {
			return new Decimal(this);
		} 
		
		long exponent = this.exponent;
		long exponent2 = other.exponent;
		long mantissa = this.mantissa;
		long mantissa2 = other.mantissa;
		
		// The operand with the larger exponent gains a digit while its mantissa is under
		// precisionLimit; otherwise the other loses one. E.g. (1, 3) + (5, 0) becomes 1000 + 5 =
		// (1005, 0).
		while (exponent != exponent2) {
			if (exponent > exponent2) {
				// bring exponent2 nearer exp
				if (Math.abs(mantissa) < precisionLimit) {
					// adjust this
					mantissa = mantissa * 10;
					exponent--;
				} else {
					// other
					mantissa2 = mantissa2 / 10;
					exponent2++;
				}
			} else if (exponent < exponent2) {
				// bring exp nearer exp2
				if (Math.abs(mantissa2) < precisionLimit) {
					// adjust other
					mantissa2 = mantissa2 * 10;
					exponent2--;
				} else {
					// adjust this
					mantissa = mantissa / 10;
					exponent++;
				}
			}
		}

		// add -- might be imprecise but better than nothing ;)
		if (mantissa > 0 && mantissa2 > Long.MAX_VALUE - mantissa || 
				  mantissa < 0 && mantissa2 < Long.MIN_VALUE - mantissa) {
			// hope by scaling by 10 we stay ok
			mantissa = mantissa / 10;
			exponent++;
			// exponent2 is not read again, so only exponent is raised.
			mantissa2 = mantissa2 / 10;
		}
		// If the sum still overflows after both mantissas lost a digit, the result is NaN.
		if (mantissa > 0 && mantissa2 > Long.MAX_VALUE - mantissa) return new Decimal(NAN);
		if (mantissa < 0 && mantissa2 < Long.MIN_VALUE - mantissa) return new Decimal(NAN);

		long fmantissa = mantissa + mantissa2;
		long fexponent = exponent;
		return new Decimal(fmantissa, fexponent);
	}

	public final Decimal subtract(Decimal other) {
		if (other.equalsValue(ZERO)) return new Decimal(mantissa, exponent);
		return add(new Decimal(-other.mantissa, other.exponent));
	}

	public final Decimal multiplyByLong(long l) {
		return multiply(new Decimal(l, 0));
	}

	// note: leaves both operands as they are, shared constants such as PI included
	public final Decimal multiply(Decimal other) {
		// Zero operands return early because the scaling loop below divides by each mantissa.
		if (other.equalsValue(ZERO) || equalsValue(ZERO)) return new Decimal(ZERO);
		if (other.equalsValue(ONE)) return new Decimal(this);
		long mantissa = this.mantissa, exponent = this.exponent;
		other = new Decimal(other);
		
		boolean neg1, neg2;
		// Signs are stripped from both copies, since the overflow test below works on
		// non-negative mantissas.
		if (neg1 = mantissa < 0) mantissa*=-1;
		if (neg2 = other.mantissa < 0) other.mantissa*=-1;

		// adjust so not overflow on multiply
		while (true) {
			// Digits are dropped from the larger mantissa until the product fits in a long.
			if (other.mantissa > mantissa) {
				if (Long.MAX_VALUE / mantissa <  other.mantissa) {
					other.mantissa /= 10;
					other.exponent++;
				} else break;
			} else {
				if (Long.MAX_VALUE / other.mantissa < mantissa) {
					mantissa /= 10;
					exponent++;
				} else break;
			}
		}

		if (neg1) mantissa*=-1; // adjusted signs for multiply (neg*neg = pos)
		if (neg2) other.mantissa*=-1;
		
		long fexponent = exponent + other.exponent;
		long fmantissa = mantissa * other.mantissa;
		return new Decimal(fmantissa, fexponent);
	}

	public final Decimal divideByLong(long l) {
		return divide(new Decimal(l, 0));
	}
	
	public final Decimal divide(Decimal other) {
		if (other.equalsValue(ONE)) return new Decimal(this);

		long myexp = exponent;
		long otherexp = other.exponent;

		// first we have to drop to long
		long divisor = other.mantissa; if (divisor == 0) return new Decimal(NAN);
		long dividend = mantissa; if (dividend == 0) return new Decimal(ZERO);
		long partial = 0;
		long finalints;
		// long division, one decimal digit per step
		while (true) {
			// Each pass adds one quotient digit and multiplies the remainder by 10. E.g. 1/4
			// yields digits 0, 2, 5, so finalints is 25 with myexp -2, giving 0.25.
			finalints = partial + dividend / divisor;
			//remainder
			dividend %= divisor;
			// Stops on an exact result or once another digit would overflow finalints, which keeps
			// about 18 digits.
			if (dividend == 0 || Math.abs(finalints) > Long.MAX_VALUE / 10) {
				break;
			}
			// If the remainder cannot grow by 10, the divisor shrinks by 10 instead, lowering the
			// result exponent by the same step.
			if (Math.abs(dividend) > Long.MAX_VALUE / 10) {
				// bad -- scale divisor
				divisor /= 10; otherexp++;
			} else {
				dividend *= 10; myexp--;
			}
			partial = finalints * 10;
		}
		
		// next we have to re-expand to Decimal
		Decimal result = new Decimal(finalints, myexp - otherexp);
		result.normalize();
		return result;
	}
	
	private void normalize() {
		// Zero would loop forever, since 0 % 10 is 0.
		if (mantissa == 0) return;
		while (mantissa % 10 == 0) {
			mantissa /= 10;
			exponent++;
		}
	}

	/**
	 * Strict comparison after the same alignment as add; digits lost in alignment can make close
	 * values compare equal.
	 */
	private boolean greaterThan(Decimal other) {
		// align exponents, then compare mantissas
		long exponent = this.exponent;
		long exponent2 = other.exponent;
		long mantissa = this.mantissa;
		long mantissa2 = other.mantissa;

		//bring both mantissas up into long
		while (exponent != exponent2) {
			if (exponent > exponent2) {
				// bring exponent2 nearer exp
				if (Math.abs(mantissa) < precisionLimit) {
					// adjust this
					mantissa = mantissa * 10;
					exponent--;
				} else {
					// other
					mantissa2 = mantissa2 / 10;
					exponent2++;
				}
			} else if (exponent < exponent2) {
				// bring exp nearer exp2
				if (Math.abs(mantissa2) < precisionLimit) {
					// adjust other
					mantissa2 = mantissa2 * 10;
					exponent2--;
				} else {
					// adjust this
					mantissa = mantissa / 10;
					exponent++;
				}
			}
		}

		// now compare the two mantissas
		if (mantissa > mantissa2) return true;
		else return false;
	}

	private boolean lessThan(Decimal other) {
		// align exponents, then compare mantissas
		long exponent = this.exponent;
		long exponent2 = other.exponent;
		long mantissa = this.mantissa;
		long mantissa2 = other.mantissa;

		//bring both mantissas up into long
		while (exponent != exponent2) {
			if (exponent > exponent2) {
				// bring exponent2 nearer exp
				if (Math.abs(mantissa) < precisionLimit) {
					// adjust this
					mantissa = mantissa * 10;
					exponent--;
				} else {
					// other
					mantissa2 = mantissa2 / 10;
					exponent2++;
				}
			} else if (exponent < exponent2) {
				// bring exp nearer exp2
				if (Math.abs(mantissa2) < precisionLimit) {
					// adjust other
					mantissa2 = mantissa2 * 10;
					exponent2--;
				} else {
					// adjust this
					mantissa = mantissa / 10;
					exponent++;
				}
			}
		}

		// now compare the two mantissas
		if (mantissa < mantissa2) return true;
		else return false;
	}
	
	private boolean equalsValue(Decimal other) {
		// we can have equivalent value but different forms, e.g
		// 1 * E1 = 10 * E0
		// so we have to align exponents
		// but if we do that loss of precision may cause us to get nowhere
		long exponent = this.exponent;
		long exponent2 = other.exponent;
		long mantissa = this.mantissa;
		long mantissa2 = other.mantissa;

		// both zero?
		if (mantissa == 0 && mantissa2 == 0) return true;
		if (mantissa == mantissa2 && exponent == exponent2) return true;

		// get exponent diff
		long diff = exponent - exponent2;
		// A long mantissa has at most 19 digits, so equal nonzero values cannot differ in exponent
		// by more than 18. Larger gaps return false without aligning.
		if (diff < -20 || diff > 20) return false;

		while (exponent != exponent2) {
			if (exponent > exponent2) {
				// bring exponent2 nearer exp
				if (Math.abs(mantissa) < precisionLimit) {
					// adjust this
					mantissa = mantissa * 10;
					exponent--;
				} else {
					// other
					mantissa2 = mantissa2 / 10;
					exponent2++;
				}
			} else if (exponent < exponent2) {
				// bring exp nearer exp2
				if (Math.abs(mantissa2) < precisionLimit) {
					// adjust other
					mantissa2 = mantissa2 * 10;
					exponent2--;
				} else {
					// adjust this
					mantissa = mantissa / 10;
					exponent++;
				}
			}
		}

		// compare mantissas
		if (mantissa == mantissa2) return true;
		else return false;
        }
	
	private Decimal negate() {
		return new Decimal(-mantissa, exponent);
	}
	
	public static Decimal sin(Decimal val) {
		// normalize angle
		while (true) {
			// Brings the angle into [-PI, PI] so the series is evaluated on a bounded range.
			if (val.greaterThan(PI)) val = val.subtract(TWO_PI);
			else break;
		}
		while (true) {
			if (val.lessThan(PI.negate())) val = val.add(TWO_PI);
			else break;
		}

		// Taylor terms up to x^11; the divisors are 3!, 5!, 7!, 9! and 11!.
		Decimal first = val.multiply(val.multiply(val));
	        Decimal thirdterm = first.divideByLong(6);
		Decimal fifth = val.multiply(val.multiply(first));
		Decimal fifthterm = fifth.divideByLong(120);
		Decimal seventh = val.multiply(val.multiply(fifth));
		Decimal seventhterm = seventh.divideByLong(5040);
		Decimal ninth = val.multiply(val.multiply(seventh));
		Decimal ninthterm = ninth.divideByLong(362880);
		Decimal eleventh = val.multiply(val.multiply(ninth));
		Decimal eleventhterm = eleventh.divideByLong(39916800);
		Decimal finalval = val.subtract(thirdterm)
			.add(fifthterm)
			.subtract(seventhterm)
			.add(ninthterm)
			.subtract(eleventhterm);
		// Results beyond 0.999999 in size snap to 1 or -1.
		if (finalval.lessThan(new Decimal(-999999, -6))) return new Decimal(-1);
		if (finalval.greaterThan(new Decimal(999999, -6))) return new Decimal(1);
		return finalval;
	}


	public static Decimal cos(Decimal val) {
		// normalize angle
		while (true) {
			if (val.greaterThan(PI)) val = val.subtract(TWO_PI);
			else break;
		}
		while (true) {
			if (val.lessThan(PI.negate())) val = val.add(TWO_PI);
			else break;
		}

		// Taylor terms up to x^10; the divisors are 2!, 4!, 6!, 8! and 10!.
		Decimal first = val.multiply(val);
	        Decimal thirdterm = first.divideByLong(2);
		Decimal fifth = first.multiply(first);
		Decimal fifthterm = fifth.divideByLong(24);
		Decimal seventh = first.multiply(fifth);
		Decimal seventhterm = seventh.divideByLong(720);
		Decimal ninth = fifth.multiply(fifth);
		Decimal ninthterm = ninth.divideByLong(40320);
		Decimal eleventh = ninth.multiply(first);
		Decimal eleventhterm = eleventh.divideByLong(3628800);
		Decimal finalval = ONE.subtract(thirdterm)
			.add(fifthterm)
			.subtract(seventhterm)
			.add(ninthterm)
			.subtract(eleventhterm);
		// Results beyond 0.999999 in size snap to 1 or -1, and results within 0.0005 of zero snap
		// to 0.
		if (finalval.lessThan(new Decimal(-999999, -6))) return new Decimal(-1);
		if (finalval.greaterThan(new Decimal(999999, -6))) return new Decimal(1);
		if (finalval.greaterThan(new Decimal(-5, -4)) && finalval.lessThan(new Decimal(5, -4))) return new Decimal(0);
		return finalval;
	}

	
	public static Decimal sqrt(Decimal val) {
		int i;
		boolean inverted=false;

		// Negative values give NaN; zero and one are returned directly.
		if (val.lessThan(ZERO)) return new Decimal(NAN);
		if (val.equalsValue(ZERO)) return new Decimal(ZERO);
		if (val.equalsValue(ONE)) return new Decimal(ONE);
		// handle values < 1
		if (val.lessThan(ONE)) {
			val = ONE.divide(val);
			inverted = true;
		}

		// split off an even power of ten
		long d = val.exponent / 2;

		// temp keeps the remaining power of ten
		Decimal temp = new Decimal(val.mantissa, val.exponent - (d<<1));

		// keep dividing by 16 until < 16
		int propShifts = 0;
		// temp has exponent -1, 0 or 1, as exponent / 2 truncates toward zero. Each division by 16
		// is undone by multiplying the root by 4, since sqrt(16) = 4.
		while (true) {
			if (temp.greaterThan(new Decimal(16))) {
				temp = temp.divideByLong(16);
				propShifts++;
			} else break;
		}
		
		// iterate correction
		Decimal root = new Decimal(2);
		// Five Newton steps root = (root + temp/root) / 2 from a start of 2; temp is at most 16
		// here.
		for (i=5; i > 0; i--) {
			Decimal m = root.add(temp.divide(root));
			root = m.divideByLong(2);
		}

		// propagate back shifts
		while (true) {
			if (propShifts-- > 0) {
				root = root.multiplyByLong(4);
			} else break;
		}

		// scale root back by half the split off power of ten
		root.exponent = root.exponent + d;
		
		// invert back
		if (inverted) root = ONE.divide(root);
		
		// e.g. 400 as (4, 2): d is 1, temp is 4, the root is 2, and raising its exponent by 1
		// gives 20.
		return root;
	}

	public static Decimal parse(String val, int radix) {
		int firstDp, ePos, len;

		// handle sign
                boolean negative = false;
                // Digits are read in base 10 whatever radix is passed; an empty string throws at
                // charAt(0).
                if (val.charAt(0) == '-') {
                        val = val.substring(1);
			negative= true;
                }
		firstDp = val.indexOf(".");

		// look for Ee
		ePos = val.indexOf('E');
		if (ePos == -1) ePos = val.indexOf('e');
		long addToExponent = 0;
		if (ePos != -1) {
			// note we can parse exp -ve here
			addToExponent = Long.parseLong(new String(val.substring(ePos + 1)));
			val = val.substring(0,ePos);
		}
		
		// digits after the dp lower the exponent
		if (firstDp != -1) {
			// keep counting through until not a digit
			// at which point final exponent value stored...
			// bit of an approximation :|
			for (int q = firstDp + 1; q < val.length(); q++) {
				// Each digit after the point lowers the exponent by one, stopping at the first
				// non-digit. E.g. "-12.50E3" gives exponent 3 - 2 = 1 with digits 1250, normalized
				// to (-125, 2).
				if (Character.isDigit(val.charAt(q))) --addToExponent; else break;
			}
			
			// remove the dp
			val = new StringBuffer(val.substring(0,firstDp)).append(val.substring(firstDp + 1)).toString();

			// strip leading zeros
			while (true) {
				if (val.length() <= 1) break;
				// e.g. "0.05" becomes "5" with exponent -2.
				if (val.charAt(0) == '0' && val.charAt(1) != '.') {
					val = val.substring(1);
				} else break;
			}
		}

		// drop trailing digits until the digits fit into a long

		long l = 0; 
		len = val.length();
		StringBuffer getInt = new StringBuffer(val);
		// More than 20 characters never fit a long, so trailing ones are dropped first. Each
		// dropped digit, before or after the point, raises the exponent by one.
		while (len > 20) {
			getInt = getInt.deleteCharAt(len-1);
			if (Character.isDigit(val.charAt(len-1))) ++addToExponent;
			len--;
		}
		
		while (true) {
			try {
				l = Long.parseLong(getInt.toString(), 10);
				if (negative) l = -l;
				Decimal d = new Decimal(l, addToExponent);
				d.normalize();
				return d;
			} catch (Exception e) {
				// Any character but a digit is an error, not a digit beyond the long range.
				if (!Character.isDigit(val.charAt(len-1))) throw new NumberFormatException(val);
			}
			// When parseLong throws for digits beyond the long range, the last digit is dropped and
			// parsing retried.
			getInt = getInt.deleteCharAt(len-1);
			++addToExponent;
			len--;
		}
	}

	public static Decimal asin(Decimal ang) {
		// Arguments outside [-1, 1] give NaN. The values 1 and -1 return directly, since the
		// formula below would divide by sqrt(0).
		if (ang.lessThan(ONE.negate())) return new Decimal(NAN);
		if (ang.greaterThan(ONE)) return new Decimal(NAN);
		if (ang.equalsValue(ONE.negate())) return HALF_PI.negate();
		if (ang.equalsValue(ONE)) return HALF_PI;
		return atan(ang.divide(sqrt(ONE.subtract(ang.multiply(ang)))));
	}

	public static Decimal atan(Decimal x) {
		int R1 = 0, R2 = 0;
		boolean changedSign = false;
		if (x.lessThan(ZERO)) {
			x = x.negate();
			changedSign = true;
                }
		// Arguments above 1 use the reciprocal, and the result is taken from HALF_PI at the end,
		// as atan(x) = PI/2 - atan(1/x) for positive x.
		if (x.greaterThan(ONE)) 
		{
                      x = ONE.divide(x);
		      R2 = 1;
		}

		// reduce the argument by steps of PI/6
		while (x.greaterThan(PI_OVER_12))
		{
		     // Uses atan(x) = PI/6 + atan((sqrt3*x - 1)/(x + sqrt3)); R1 counts the PI/6 steps
		     // added back below.
		     ++R1;
		     Decimal reciprocal = ONE.divide(x.add(SQRT3));
		     x = x.multiply(SQRT3).subtract(ONE).multiply(reciprocal);
		}

		Decimal xSquared = x.multiply(x);

		Decimal temp1 = xSquared.add(new Decimal(14087812L, -7));
		Decimal temp2 = new Decimal(55913709L, -8).divide(temp1);
		Decimal temp3 = temp2.add(new Decimal(60310579L, -8));
		Decimal temp4 = temp3.subtract(xSquared.multiply(new Decimal(5160454L, -8)));
		Decimal result = temp4.multiply(x);

		while (R1 > 0) { result = result.add(PI_OVER_6); --R1; }

		if (R2 == 1) result = HALF_PI.subtract(result);
		if (changedSign) result = result.negate();

		return result;
	}

	// sum of the power series x^n / n!
	public static Decimal exp(Decimal x) {
		// The series at zero is just its first term, one.
		if (x.equalsValue(ZERO)) return new Decimal(ONE);

		Decimal sums = new Decimal(ONE);
		int i = 2; // do not start at zero
		Decimal xpow;

		// -ve values are fine,
		// we invert the final result if x was negative
		boolean neg;
		// Negative x is summed as |x| and the reciprocal returned.
		if (neg = x.lessThan(ZERO)) x = x.negate();

		xpow = new Decimal(x).divideByLong(1);

		while (true) {
			sums = sums.add(xpow);
			xpow = xpow.multiply(x).divideByLong(i);
			i++;

			// Stops after the terms up to x^48/48!.
			if (i >= 50) {
				if (neg) {
					return ONE.divide(sums);
				} else return sums;
			}
		}
	}

        // logarithm series; x is doubled into range and corrected by LN2 (stored negative) per step
        private static Decimal powerSeries(Decimal x) {
		// doesn't work for -ve values
		if (!x.greaterThan(ZERO)) return new Decimal(NAN);

                Decimal sums = new Decimal(ZERO); int i=1;
                Decimal xpow; Decimal z; Decimal zn; Decimal np1;

                int kount = 0;
                // Doubling brings x to at least 1. The single halving below leaves np1 =
                // x*2^kount, and adding the negative LN2 kount times removes that factor.
                while (x.greaterThan(ZERO) && x.lessThan(ONE))
                {
                        x = x.multiplyByLong(2); kount++;
                }
                np1 = x.divideByLong(2); kount--; z = np1.subtract(ONE);
                // zn = (np1 - 1)/(np1 + 1); the loop adds zn^i / i for odd i below 50, and
                // doubling the sum gives the logarithm of np1.
                zn = z.divide(np1.add(ONE)); xpow=new Decimal(zn); z = xpow.multiply(zn);

                for (i=1; i < 50; i+=2) {
                        sums = sums.add(xpow.divideByLong(i));
			xpow = xpow.multiply(z);
                }

                sums = sums.multiplyByLong(2);

                for (i=0;i<kount;i++) { sums = sums.add(LN2); }

                return sums;
        }

	public static Decimal ln(Decimal x) {
		// doesn't work for -ve values
		if (!x.greaterThan(ZERO)) return new Decimal(NAN);
		// At one the result is zero. Above one the argument is inverted and the result negated, so
		// powerSeries only sees arguments below one.
		if (x.equalsValue(ONE)) return new Decimal(ZERO);
                if (x.greaterThan(ONE)) {
                        Decimal r = powerSeries(ONE.divide(x));
                        return r.negate();
                } else return powerSeries(x);
        }

	public static Decimal toRadians(Decimal deg) {
		return deg.multiply(PI).divideByLong(180);
	}
	
	public static Decimal toDegrees(Decimal rad) {
		return rad.multiplyByLong(180).divide(PI);
	}
}
