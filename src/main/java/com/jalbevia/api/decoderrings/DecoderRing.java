/*
 * Base for turning a response entity into a decoded object.
 */
package com.jalbevia.api.decoderrings;

import org.apache.http.HttpEntity;

public abstract class DecoderRing
{
	public abstract Object decodeEntity(HttpEntity entity);
}
