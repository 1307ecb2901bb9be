# Stage 17: campaign 3, level 3.
# Format: see unnamed.MapLoader.
size 12 20
theme 17
gold 360
keep 4 7
midrow 10
row ############
row ############
row ############
row ############
row ############
row ############
row ############
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
row ............
path 4 20 0 -5 6 0 0 -4 -2 0 0 -4
path 12 19 -1 0 0 -4 -1 0 0 -4 -2 0 0 -4
prop 0 10 70
prop 6 17 73
prop 1 16 71
prop 6 11 79
prop 11 9 72
wave 0 3 30
wave 3 2 36
wave 1 4 24
wave 5 2 30
wave 2 4 36
wave 0 5 30
wave 3 5 36
wave 1 6 24
wave 5 3 30
wave 7 1 60
