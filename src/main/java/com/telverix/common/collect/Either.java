package com.telverix.common.collect;

/**
 * Wrapper to return either success or failure from a method call
 */
public abstract class Either<A, B> {
	/**
	 * Default constructor
	 */
	private Either() {
		// The private constructor means only the nested Success and Failure can extend Either.
		// Their base accessors throw UnsupportedOperationException unless overridden.
		super();
	}
	
	/**
	 * If {@link Either} is a {@link Failure} then its failure result is returned
	 * @return If this Either is a {@link Failure} then its failure result
	 */
	public B getErrorResult() { throw new UnsupportedOperationException(); }
	
	/**
	 * If {@link Either} is a {@link Success} then its success result is returned
	 * @return If this Either is a {@link Success} then its success result
	 */
	public A getSuccessResult() { throw new UnsupportedOperationException(); }
	
	/**
	 * If {@link Either} is a {@link Success} then true otherwise false
	 * @return If this Either is a {@link Success} then true otherwise false
	 */
	public abstract boolean isSuccess();
	
	/**
	 * Success return type for a method call
	 * @param <A>
	 */
	public static final class Success<A, B> extends Either<A, B> {
		/**
		 * May hold null; equals and hashCode treat two null results as equal.
		 */
		private A m_successResult;

		/**
		 * Default constructor with result
		 * @param successResult the result of a successful operation
		 */
		private Success(final A successResult) {
			super();
			
			m_successResult = successResult;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public A getSuccessResult() {
			// Only this accessor is overridden, so calling getErrorResult on a Success throws
			// UnsupportedOperationException.
			return m_successResult;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSuccess() {
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null result hashes to 31 (31 * 1 + 0). Otherwise the result is 31 plus the
			// payload's hash.
			result = prime * result + ((m_successResult == null) ? 0 : m_successResult.hashCode());
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) { return true; }
			if (obj == null) { return false; }
			// The exact-class check guards the cast. Type parameters are not compared, so
			// Success("x") typed <String, Integer> equals one typed <String, Long>.
			if (getClass() != obj.getClass()) { return false; }
			Success<?, ?> other = (Success<?, ?>) obj;
			if (m_successResult == null) {
				if (other.m_successResult != null) { return false; }
			} else if (!m_successResult.equals(other.m_successResult)) {
				return false;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return "Success [m_successResult=" + m_successResult + "]";
		}
	}
	
	/**
	 * Failure return type for a method call
	 * @param <B>
	 */
	public static final class Failure<A, B> extends Either<A, B> {
		private B m_failureResult;

		/**
		 * Default constructor with result
		 * @param failureResult the result of a failed operation
		 */
		private Failure(final B failureResult) {
			super();
			
			m_failureResult = failureResult;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public B getErrorResult() {
			// Only this accessor is overridden, so calling getSuccessResult on a Failure throws
			// UnsupportedOperationException.
			return m_failureResult;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSuccess() {
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null failure hashes to 31, the same as a Success with a null result; equals still
			// tells them apart by class.
			result = prime * result + ((m_failureResult == null) ? 0 : m_failureResult.hashCode());
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) { return true; }
			if (obj == null) { return false; }
			if (getClass() != obj.getClass()) { return false; }
			Failure<?, ?> other = (Failure<?, ?>) obj;
			if (m_failureResult == null) {
				if (other.m_failureResult != null) { return false; }
			} else if (!m_failureResult.equals(other.m_failureResult)) {
				return false;
			}
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return "Failure [m_failureResult=" + m_failureResult + "]";
		}
	}
	
	/**
	 * Creates a success result
	 * @param successResult the result of a method call as success
	 * @return A Success type
	 */
	public static <A, B> Success<A, B> success(A successResult) {
		// No null check; success(null) gives a Success whose result is null.
		return new Success<>(successResult);
	}
	
	/**
	 * Creates a failed result
	 * @param failureResult the result of a method call as failed
	 * @return A Failed type
	 */
	public static <A, B> Failure<A, B> failure(B failureResult) {
		// No null check; failure(null) gives a Failure whose error result is null.
		return new Failure<>(failureResult);
	}
}
