# Stage 1: one road from the south edge to the keep.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 150
keep 3 7
midrow 9
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
path 8 18 0 -4 -4 0 0 -3 3 0 0 -4
prop 0 9 34
prop 9 12 31
prop 1 16 37
prop 5 15 38
prop 9 16 30
wave 0 6 30
wave 1 6 30
wave 0 10 24
wave 4 8 24
wave 2 6 36
wave 7 1 30
