/*
 * Effects are loaded once into a table by name. CreateParticleFromPosition adds an emitter and its
 * first particle. UpdateEffects must then be called with a steadily rising time to emit, move and
 * expire particles, and draw uploads the current particles as GL points. Time is in seconds and
 * shared: lastTime, set by UpdateEffects, is also the clock draw uses for fading.
 */
package com.pelmera.tools;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Point particles of named effects, in the y-down space of the map and the levels. An effect is a
 * text asset of "key values" lines (lifetime, velocity, spread, gravity, color, rate, duration)
 * named by its file's base name. An emitter sends out one particle when it starts and then rate
 * particles a second while it runs (duration seconds, or until stopped); each particle lives for
 * the effect's lifetime and fades out over it.
 */
public class ParticleManager {

	/**
	 * Defaults for keys a file leaves out: one second of life, no motion or spread, white, and no
	 * further emission.
	 */
	private static class Effect {
		float lifetime = 1;
		float[] velocity = new float[3];
		float spread = 0;
		float[] gravity = new float[3];
		float[] color = { 1, 1, 1, 1 };
		float rate = 0;
		float duration = 0;
	}

	private static class Particle {
		Effect effect;
		float birth;
		float x, y, z, vx, vy, vz, spin;
		float[] color;
	}

	private static class Emitter {
		Effect effect;
		float birth;
		float x, y, z, size, spin;
		/**
		 * One colour array per emitter, shared by reference with every particle it emits.
		 */
		float[] color = new float[4];
		/**
		 * Fractional particles carried between updates, so low rates still emit over time.
		 */
		float pending = 0;
	}

	private final Logger logger;
	private final HashMap<String, Effect> effects = new HashMap<String, Effect>();
	private final ArrayList<Particle> particles = new ArrayList<Particle>();
	private final ArrayList<Emitter> emitters = new ArrayList<Emitter>();
	private float lastTime = 0;
	private FloatBuffer points = null;
	private FloatBuffer colors = null;

	public ParticleManager(Activity activity, Logger logger, PhoneAbilities settings) {
		this.logger = logger;
	}

	public void loadEffect(Activity activity, String path) throws java.io.IOException {
		Effect effect = new Effect();
		BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(path)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// A blank line splits into one empty part and matches no key; unknown keys are
				// skipped too.
				String[] parts = line.trim().split("\\s+");
				// A known key with no value throws out of loadEffect, after finally has closed the
				// reader.
				if (parts[0].equals("lifetime")) effect.lifetime = Float.parseFloat(parts[1]);
				else if (parts[0].equals("spread")) effect.spread = Float.parseFloat(parts[1]);
				else if (parts[0].equals("rate")) effect.rate = Float.parseFloat(parts[1]);
				else if (parts[0].equals("duration")) effect.duration = Float.parseFloat(parts[1]);
				else if (parts[0].equals("velocity")) readFloats(parts, effect.velocity);
				else if (parts[0].equals("gravity")) readFloats(parts, effect.gravity);
				else if (parts[0].equals("color")) readFloats(parts, effect.color);
			}
		} finally {
			reader.close();
		}
		// Example: "particles/smoke.fx" is stored as "smoke", and a later file with the same base
		// name replaces it.
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.indexOf('.') >= 0) name = name.substring(0, name.indexOf('.'));
		effects.put(name, effect);
		logger.log(2, "ParticleManager loaded effect " + name + " from " + path);
	}

	private static void readFloats(String[] parts, float[] into) {
		// Fills as many slots as there are values: "color 1 0.5" sets red and green and keeps blue
		// and alpha.
		for (int i = 0; i < into.length && i + 1 < parts.length; i++) into[i] = Float.parseFloat(parts[i + 1]);
	}

	/**
	 * Starts an emitter of the effect at the position: its particles start within size of it, tinted
	 * by the colour, their paths turning by spin degrees a second.
	 */
	public void CreateParticleFromPosition(String name, float x, float y, float z, float time,
			float red, float green, float blue, float alpha, float size, float spin) {
		Effect effect = effects.get(name);
		if (effect == null) {
			logger.log(1, "ParticleManager: unknown effect " + name);
			return;
		}
		Emitter emitter = new Emitter();
		emitter.effect = effect;
		emitter.birth = time;
		emitter.x = x;
		emitter.y = y;
		emitter.z = z;
		emitter.size = size;
		// Stored in radians per second for the rotation in UpdateEffects; for example, 90 becomes
		// about 1.571.
		emitter.spin = spin * (float) Math.PI / 180;
		// The effect's colour is multiplied by the tint, so an effect alpha of 0.8 with a tint
		// alpha of 0.5 gives 0.4.
		emitter.color[0] = effect.color[0] * red;
		emitter.color[1] = effect.color[1] * green;
		emitter.color[2] = effect.color[2] * blue;
		emitter.color[3] = effect.color[3] * alpha;
		emitters.add(emitter);
		emit(emitter, time);
	}

	private void emit(Emitter emitter, float time) {
		Particle p = new Particle();
		p.effect = emitter.effect;
		p.birth = time;
		p.x = emitter.x + MiscUtils.randomFloat(-emitter.size, emitter.size);
		p.y = emitter.y + MiscUtils.randomFloat(-emitter.size, emitter.size);
		p.z = emitter.z;
		p.vx = emitter.effect.velocity[0] + MiscUtils.randomFloat(-emitter.effect.spread, emitter.effect.spread);
		p.vy = emitter.effect.velocity[1] + MiscUtils.randomFloat(-emitter.effect.spread, emitter.effect.spread);
		p.vz = emitter.effect.velocity[2];
		p.spin = emitter.spin;
		p.color = emitter.color;
		particles.add(p);
	}

	/** Runs the emitters and moves the particles to the given time, dropping those past their lifetime; returns how many live. */
	public int UpdateEffects(float time) {
		// The step since the previous call; every emitter and particle advances by this same
		// amount.
		float dt = time - lastTime;
		lastTime = time;
		for (int i = emitters.size() - 1; i >= 0; i--) {
			Emitter emitter = emitters.get(i);
			// With the default duration of 0, an emitter is removed at the first update after its
			// start, having sent only its first particle.
			if (time - emitter.birth > emitter.effect.duration) {
				emitters.remove(i);
				continue;
			}
			// Example: a rate of 10 and a dt of 0.25 add 2.5, so two particles come out and 0.5
			// carries over.
			for (emitter.pending += emitter.effect.rate * dt; emitter.pending >= 1; emitter.pending--) emit(emitter, time);
		}
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle p = particles.get(i);
			if (time - p.birth > p.effect.lifetime) {
				particles.remove(i);
				continue;
			}
			// Position moves with the old velocity before gravity changes it, so a particle's
			// first step ignores gravity.
			p.x += p.vx * dt;
			p.y += p.vy * dt;
			p.z += p.vz * dt;
			p.vx += p.effect.gravity[0] * dt;
			p.vy += p.effect.gravity[1] * dt;
			p.vz += p.effect.gravity[2] * dt;
			if (p.spin != 0) {
				// Turns the velocity by spin·dt radians, so a steady spin curves the path at a
				// constant angular rate.
				float cos = (float) Math.cos(p.spin * dt), sin = (float) Math.sin(p.spin * dt);
				float vx = p.vx * cos - p.vy * sin;
				p.vy = p.vx * sin + p.vy * cos;
				p.vx = vx;
			}
		}
		return particles.size();
	}

	/** Draws the live particles as points, fading with age; returns how many were drawn. */
	public int draw(GL10 gl) {
		int count = particles.size();
		if (count == 0) return 0;
		// The buffers grow only when more particles are alive than they can hold; otherwise they
		// are reused.
		if (points == null || points.capacity() < count * 3) {
			points = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			colors = ByteBuffer.allocateDirect(count * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		((Buffer) points).clear();
		((Buffer) colors).clear();
		for (Particle p : particles) {
			points.put(p.x).put(p.y).put(p.z);
			// Example: a lifetime of 2 and an age of 0.5 give a fade of 0.75, which multiplies the
			// alpha.
			float fade = 1 - MiscUtils.clampFloat((lastTime - p.birth) / p.effect.lifetime, 0, 1);
			colors.put(p.color[0]).put(p.color[1]).put(p.color[2]).put(p.color[3] * fade);
		}
		((Buffer) points).position(0);
		((Buffer) colors).position(0);
		gl.glPushMatrix();
		// Particles live in a y-down space, so y is flipped for drawing; the push and pop keep the
		// flip from affecting later drawing.
		gl.glScalef(1, -1, 1);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, points);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		gl.glDrawArrays(GL10.GL_POINTS, 0, count);
		gl.glPopMatrix();
		return count;
	}

	/** Stops every emitter; the particles they sent out live on. Returns how many were running. */
	public int StopAllRunningEmitters() {
		int count = emitters.size();
		emitters.clear();
		return count;
	}
}
