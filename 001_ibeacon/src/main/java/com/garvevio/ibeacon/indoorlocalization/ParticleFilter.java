package com.garvevio.ibeacon.indoorlocalization;

import android.graphics.Point;
import android.graphics.PointF;

import com.garvevio.ibeacon.navigation.Polygon;
import com.garvevio.ibeacon.navigation.Zone;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * Particle filter over a width by height map; particles inside inaccessible zones are rejected and
 * refilling always targets 1000 particles.
 */
public class ParticleFilter {
	
	private ArrayList<Particle> particles;
	private Point mapSize;
	private int radius;
	private List<Zone> zones;
	private float weightThreshold = 0.0001f;
	
	/**
	 * Ordering is by descending weight, so Collections.sort puts the most probable particles
	 * first.
	 */
	public class Particle implements Comparable<Particle> {
		public PointF location;
		public float weight;
		
		Particle(float x, float y, float weight) {
			location = new PointF(x, y);
			this.weight = weight;
		}
		
		public void setWeight(float weight) {
			this.weight = weight;
		}

		@Override
		public int compareTo(Particle other) {				
			if (this.weight > other.weight)
				return -1;
			else if (this.weight < other.weight)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * No zones are read from inputStream, so every position is accepted; particles are sampled
	 * around initialLocation with the default map scale of 10 as radius.
	 */
	public ParticleFilter(int nParticles, int width, int height, InputStream inputStream, PointF initialLocation) {		
		this.mapSize = new Point(width, height);
		this.zones = new ArrayList<Zone>();
		this.radius = 10;
		initAround(nParticles, initialLocation);
	}
	
	public ParticleFilter(int nParticles, int width, int height, List<Zone> zones) {
		this.mapSize = new Point(width, height);
		this.zones = zones;
		initUniform(nParticles);
	}
	
	public ParticleFilter(int width, int height, List<Zone> zones, int rangeRadius) {
		this.mapSize = new Point(width, height);
		this.zones = zones;
		this.radius = rangeRadius;
		
		// Minimum peak weight accepted by updateWeights; e.g. radius 5 gives l=200 and threshold
		// 1/40000, matching a particle 200 units from the center.
		weightThreshold = (float)(1 / (Math.pow(20 * (2 * radius), 2)));
		
		initUniform(1000);
	}
	
	public ArrayList<Particle> getParticleList() {
		return this.particles;
	}
	
	/**
	 * Predicts the new position of particles.
	 * This method should be used in real-time scenario, when a motion information is available.
	 * 
	 * @param stepSize particle displacement vector.
	 * @return estimated position using top probable particles.
	 */
	public PointF predict(PointF stepSize) {		
		ArrayList<Particle> newParticles = new ArrayList<Particle>();
		Particle tempParticle;
		
		for (Particle particle : particles) {
			tempParticle = moveParticle(particle, stepSize);
			if (tempParticle != null)
				newParticles.add(tempParticle);
		}
		
		particles = newParticles;
		
		clampParticles();
		resample();
		
		return this.estimate(1000);
	}
	
	/**
	 * Modifies the position of particles before computing the importance weight.
	 * This method should be used in real-time scenario, when a motion information is available.
	 * 
	 * @param stepSize particle displacement vector.
	 * @param centerPos position around which particles should be initialized if the number of particles falls below a certain limit.
	 * @return estimated position using a mean value of particles.
	 */
	public PointF predict(PointF stepSize, PointF centerPos) {
		ArrayList<Particle> newParticles = new ArrayList<Particle>();
		Particle tempParticle;
		
		for (Particle particle : particles) {
			tempParticle = moveParticle(particle, stepSize);
			if (tempParticle != null)
				newParticles.add(tempParticle);
		}
		
		// Refill the particles lost by the random move around the center position
		int d = 1000 - newParticles.size();
		for (int i = 0; i < d; i++) {
			tempParticle = sampleParticle(centerPos, 0.001f);
			if (tempParticle != null)
				newParticles.add(tempParticle);
		}
		
		particles = newParticles;
		
		this.updateWeights(centerPos);
		this.resample();
		
		// When every particle is dropped, the given center is returned unchanged.
		if (particles.size() == 0)
			return centerPos;
		
		return (estimate(1000));
	}
	
	protected void reinit(PointF centerPos) {		
		this.initAround(1000, centerPos);
	}
	
	/**
	 * Computes the estimated position.
	 * 
	 * @param mostProbable number of most probable particles to be used for the estimation. 
	 * @return the estimated position.
	 */
	private PointF estimate(int mostProbable) {
		// Uses at most mostProbable particles; the weighted sum assumes weights were normalized to
		// total 1.
		int size = (1000 > particles.size()) ? particles.size() : mostProbable;
		ArrayList<Particle> subSet = new ArrayList<Particle>();
		
		Collections.sort(particles);
		for (int i = 0; i < size; i++)
			subSet.add(particles.get(i));
		
		float x = 0;
		float y = 0;		
		for (Particle _particle : subSet) {
			x +=  _particle.location.x * _particle.weight;
			y +=  _particle.location.y * _particle.weight;
		}
		return new PointF(x, y);
	}
	
	private void initUniform(int nParticles) {
		float weight = 1 / ((float) nParticles);
		this.particles = new ArrayList<Particle>();
				
		Random random = new Random();
		
		for (int i = 0; i < nParticles; i++)
			particles.add(new Particle(random.nextInt(mapSize.x - 1), random.nextInt(mapSize.y - 1), weight));
	}
	
	private void initAround(int nParticles, PointF location) {
		float weight = 1 / ((float) nParticles);
		this.particles = new ArrayList<Particle>();
		Particle tempParticle;
		
		for (int i = 0; i < nParticles; i++) {
			tempParticle = this.sampleParticle(location, weight);
			if (tempParticle != null)
				particles.add(tempParticle);
		}
	}
	
	/**
	 * Randomly generate a particle
	 * 
	 * @param center position around which the particles should be sampled
	 * @param weight the weight of the particle
	 * @return a new particle
	 */
	private Particle sampleParticle(PointF center, float weight) {
		Particle particle;
		Random random = new Random();
		float coordX, coordY;
		int N = 5;
		// Sampling square side in map units; a center draw falls within plus or minus l/2 of it.
		int l = 20 * 2 * radius;
		
		// Up to 5 attempts to land in an accessible spot; null means all five failed.
		for (int i = 0; i < N; i++) {
			if (center != null) {
				coordX = random.nextInt(l) - l / 2 + center.x;
				coordY = random.nextInt(l) - l / 2 + center.y;
			}
			else {
				coordX = random.nextInt(mapSize.x - 1);
				coordY = random.nextInt(mapSize.y - 1);				
			}
			particle = new Particle(coordX, coordY, weight);
			if (isValid(particle))
				return particle;
		}
		
		return null;
	}
	
	/**
	 * Checks if a particle is valid w.r.t. a given maze
	 * @param particle the particle to be checked
	 * @return true if the particle is valid w.r.t. the maze, otherwise false.
	 */
	private boolean isValid(Particle particle) {
		// With no zones every position is accepted; outside all polygons is also accepted, and the
		// first containing zone decides.
		if (zones.size() == 0)
			return true;
		
		Polygon polygon;
		Zone zone;
		
		for (int i = 0; i < zones.size(); i++) {
			zone = zones.get(i);
			polygon = zone.getPolygon();

			if (polygon.contains(particle.location))
				return zone.isAccessible();
					
		}
		return true;
	}
	
	/**
	 * Moves a particle with respect to the given step size along with some noise.
	 * 
	 * @param particle particle to be moved
	 * @param stepSize the position displacement 
	 * @return a new moved particle if the original particle is valid, otherwise null.
	 */
	private Particle moveParticle(Particle particle, PointF stepSize) {
		Particle _particle;
		Random randomX, randomY;
		float randX, randY;
		
		int N = 5;
		
		for (int i = 0; i < N; i++) {
			// Do the random move
			randomX = new Random();
			randomY = new Random();
			randX = (float) randomX.nextGaussian();
			randY = (float) randomY.nextGaussian();
			// Redraw the noise until it lies within [-0.1, 0.1]
			while (Math.abs(randX) > 0.1)
				randX = (float) randomX.nextGaussian();
			while (Math.abs(randY) > 0.1)
				randY = (float) randomY.nextGaussian();
			// Each axis moves by 0.9 to 1.1 times its step component.
			_particle = new Particle(particle.location.x + stepSize.x * (randX + 1), particle.location.y + stepSize.y * (randY + 1), particle.weight);

			// Check if the move is valid and return the move
			if (isValid(_particle))
				return _particle;
		}
		
		return null;
	}
	
	/**
	 * Set the weight of every particle outside the generated uniform map to 0.
	 */
	private void clampParticles() {
		for (int i = 0; i < particles.size(); i++)
			if (particles.get(i).location.x < 0 || particles.get(i).location.x >= mapSize.x || particles.get(i).location.y < 0 || particles.get(i).location.y >= mapSize.y)
				particles.get(i).setWeight(0);
		
		this.normalize();
	}
	
	/**
	 * Update the weight of particles as a function of the proximity to the center of current cluster.
	 * 
	 * @param location the center of current (dominant) cluster.
	 */
	private void updateWeights(PointF location) {
		float maxWeight = 0;
		float w;
		boolean weightsSet = false;
		
		for (int i = 0; i < particles.size(); i++) {
			if (!(particles.get(i).location.x < 0 || particles.get(i).location.x >= mapSize.x || particles.get(i).location.y < 0 || particles.get(i).location.y >= mapSize.y)) {
				weightsSet = true;
				// Inverse squared distance; a particle exactly at the center gets an infinite
				// weight.
				w = 1 / (float) (Math.pow(particles.get(i).location.x - location.x, 2) + Math.pow(particles.get(i).location.y - location.y, 2));
				particles.get(i).setWeight(w);
				if (w > maxWeight)
					maxWeight = w;
			}
			else
			{
				particles.get(i).setWeight(0);
			}
		}

		// If the particle weights fall below a threshold, then generate another set of particles around the given location
		if (!weightsSet || !(maxWeight > weightThreshold))
			initAround(1000, location);
		else
			normalize();
	}
	
	private void resample() {
		ArrayList<Particle> resampled = new ArrayList<Particle>();
		NavigableMap<Float, Integer> particleMap = new TreeMap<Float, Integer>();
		float sum = 0;
		
		for (int i = 0; i < particles.size(); i++) {
			if (particles.get(i).weight > 0) {
				// Cumulative map of start offset to index; floorEntry finds the particle whose
				// interval contains the draw.
				particleMap.put(sum, i);
				sum += particles.get(i).weight;
			}
		}

		Random random = new Random();
		float nextFloat;
		
		// Draws in [0,1) assume weights sum to 1; if they sum to less, high draws pick the last
		// particle more often.
		for (int i = 0; i < particles.size(); i++) {
			nextFloat = random.nextFloat();
			int index;
			if (particleMap.floorEntry(nextFloat) != null) {
				index = particleMap.floorEntry(nextFloat).getValue();
		
				resampled.add(new Particle(particles.get(index).location.x, particles.get(index).location.y, particles.get(index).weight));
			}
		}
	
	    particles = resampled;
	    
	    normalize();
	}
	
	private void normalize() {
		float sum = 0;
		for (Particle _particle : particles)
			sum += _particle.weight;
		// An all-zero weight set stays all zero instead of dividing by zero.
		if (sum == 0) 
			sum = 1;
		
		for (Particle _particle : particles)
			_particle.setWeight(_particle.weight / sum);
	}
}
