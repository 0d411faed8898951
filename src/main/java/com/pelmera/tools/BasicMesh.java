/*
 * Quads are collected in plain Java arrays and copied into native-order direct buffers only when
 * createVbos runs, so filling and drawing are decoupled. draw keeps showing the last upload while
 * begin and appendMesh rebuild the arrays. The arrays must be sized by setupArray before anything
 * is appended, with capacity counted in quads of four vertices and six indices. The buffers are
 * created lazily and sized from the array lengths.
 */
package com.pelmera.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Indexed triangles with a texture coordinate and a colour per vertex. setupArray reserves room for
 * a number of quads, GuiMesh fills it, createVbos copies what was filled into the direct buffers
 * that draw hands to GL. begin empties it for refilling, release frees the buffers.
 */
public class BasicMesh {

	protected Logger logger = null;
	protected PhoneAbilities settings = null;

	/**
	 * Three floats per vertex; only the first vertexCount vertices hold data.
	 */
	protected float[] vertices = null;
	protected float[] texCoords = null;
	protected float[] colors = null;
	protected short[] indices = null;
	protected int vertexCount = 0;
	protected int vertexCapacity = 0;
	protected int indexCount = 0;
	/**
	 * True while the arrays hold content that createVbos has not yet uploaded.
	 */
	protected boolean changed = false;

	private int partCount = 1;
	private boolean enabled = true;
	/**
	 * Index count of the last upload. draw uses this rather than indexCount, so a mesh being
	 * refilled still draws its previous content.
	 */
	private int readyIndexCount = 0;
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer texCoordBuffer = null;
	private FloatBuffer colorBuffer = null;
	private ShortBuffer indexBuffer = null;

	public BasicMesh(Logger logger, PhoneAbilities settings) {
		this.logger = logger;
		this.settings = settings;
	}

	/**
	 * GL reads this memory directly, so it must be a direct buffer in the platform's byte order.
	 */
	private static ByteBuffer directBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/**
	 * Example: 10 quads give 40 vertices, so 120 position floats, 80 texture floats, 160 colour
	 * floats and 60 indices.
	 */
	public void setupArray(int quads) {
		vertexCapacity = quads * 4;
		vertices = new float[vertexCapacity * 3];
		texCoords = new float[vertexCapacity * 2];
		colors = new float[vertexCapacity * 4];
		indices = new short[quads * 6];
		// The old buffers were sized for the old arrays; dropping them makes the next createVbos
		// allocate buffers of the new size.
		release();
		begin();
	}

	public void setPartCount(int parts) {
		partCount = parts;
	}

	/** Starts filling the reserved room again; what was drawn so far stays until createVbos. */
	public void begin() {
		vertexCount = 0;
		indexCount = 0;
		changed = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The vertices filled in so far. */
	public int getVertexCount() {
		return vertexCount;
	}

	/** Colours the four corners of the last quad: top left, top right, bottom right, bottom left. */
	public void setCornerColors(Color topLeft, Color topRight, Color bottomRight, Color bottomLeft) {
		Color[] corners = { topLeft, topRight, bottomLeft, bottomRight }; // in vertex order
		for (int i = 0; i < 4; i++) {
			// Needs at least four filled vertices. This is the first colour float of vertex
			// vertexCount-4+i; with 8 vertices filled, i=0 starts at float 16.
			int v = (vertexCount - 4 + i) * 4;
			colors[v] = corners[i].red;
			colors[v + 1] = corners[i].green;
			colors[v + 2] = corners[i].blue;
			colors[v + 3] = corners[i].alpha;
		}
	}

	public void colorLastQuad(Color color) {
		setCornerColors(color, color, color, color);
	}

	public void colorLastQuad(float red, float green, float blue, float alpha) {
		colorLastQuad(new Color(red, green, blue, alpha));
	}

	/** Copies mesh behind what this one holds, moved by offset (may be null). */
	public void appendMesh(BasicMesh mesh, Vector3 offset) {
		// Only vertex room is checked, and the message gives the reserved capacity in quads.
		if (vertexCount + mesh.vertexCount > vertexCapacity)
			throw new IllegalStateException("BasicMesh.appendMesh(): not enough room reserved by setupArray(): " + vertexCapacity / 4);
		for (int v = 0; v < mesh.vertexCount; v++) {
			int to = vertexCount + v;
			// A null offset keeps the source positions unchanged.
			vertices[to * 3] = mesh.vertices[v * 3] + (offset != null ? offset.x : 0);
			vertices[to * 3 + 1] = mesh.vertices[v * 3 + 1] + (offset != null ? offset.y : 0);
			vertices[to * 3 + 2] = mesh.vertices[v * 3 + 2] + (offset != null ? offset.z : 0);
		}
		System.arraycopy(mesh.texCoords, 0, texCoords, vertexCount * 2, mesh.vertexCount * 2);
		System.arraycopy(mesh.colors, 0, colors, vertexCount * 4, mesh.vertexCount * 4);
		for (int i = 0; i < mesh.indexCount; i++)
			indices[indexCount + i] = (short) (mesh.indices[i] + vertexCount);
		vertexCount += mesh.vertexCount;
		indexCount += mesh.indexCount;
		changed = true;
	}

	/** Hands what was filled to the buffers that draw uses. */
	public void createVbos() {
		if (vertices == null) return;
		if (vertexBuffer == null) {
			vertexBuffer = directBuffer(vertices.length * 4).asFloatBuffer();
			texCoordBuffer = directBuffer(texCoords.length * 4).asFloatBuffer();
			colorBuffer = directBuffer(colors.length * 4).asFloatBuffer();
			indexBuffer = directBuffer(indices.length * 2).asShortBuffer();
		}
		((Buffer) vertexBuffer).clear();
		// Only the filled part is copied. The clear above resets the position so the copy starts
		// at zero, and position(0) afterwards lets GL read from the first element.
		vertexBuffer.put(vertices, 0, vertexCount * 3);
		((Buffer) vertexBuffer).position(0);
		((Buffer) texCoordBuffer).clear();
		texCoordBuffer.put(texCoords, 0, vertexCount * 2);
		((Buffer) texCoordBuffer).position(0);
		((Buffer) colorBuffer).clear();
		colorBuffer.put(colors, 0, vertexCount * 4);
		((Buffer) colorBuffer).position(0);
		((Buffer) indexBuffer).clear();
		indexBuffer.put(indices, 0, indexCount);
		((Buffer) indexBuffer).position(0);
		readyIndexCount = indexCount;
		changed = false;
	}

	public void draw(GL10 gl) {
		draw(gl, readyIndexCount);
	}

	/** Draws the first count indices (six per quad) of what createVbos handed over; after release it hands it over again. */
	public void draw(GL10 gl, int count) {
		if (indexBuffer == null) createVbos();
		// A disabled mesh, one never set up, or one with nothing uploaded draws nothing.
		if (!enabled || indexBuffer == null || readyIndexCount == 0) return;
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		// Capped at what was uploaded: asking for 30 indices with 18 uploaded draws just those
		// three quads.
		gl.glDrawElements(GL10.GL_TRIANGLES, Math.min(count, readyIndexCount), GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}

	/** Frees the buffers handed to GL; what was filled stays. */
	public void release() {
		// These are client-side arrays, not GL buffer objects, so only the references are dropped
		// and the direct memory is left to the garbage collector.
		vertexBuffer = null;
		texCoordBuffer = null;
		colorBuffer = null;
		indexBuffer = null;
	}
}
